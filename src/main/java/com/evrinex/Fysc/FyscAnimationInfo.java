/*
 * Collects title/text entries with a progress value, in insertion order. Each call to getAnimInfo
 * adds 0.001 to every entry but the first, so an entry at 0.5 becomes 0.501, then 0.502 on the
 * next call.
 */
package com.evrinex.Fysc;

import java.util.Vector;

public class FyscAnimationInfo {
	
	public FyscAnimationInfo(){
		
	}

	public void pushAnimationInfo(String title, String text, float progress) {
		TextInfo ti = new TextInfo();
		ti.Title = title;
		ti.Text = text;
		ti.Progress = progress;
		m_AnimInfo.add(ti);
	}
	
	public Vector<TextInfo> getAnimInfo(){
		for (int i = 1; i < m_AnimInfo.size(); i++) {	
			TextInfo ti = m_AnimInfo.get(i);
			ti.Progress += 0.001;
		}
		return m_AnimInfo;
	}
	
	public class TextInfo{
		public String Title;
		public String Text;
		public float  Progress;	
	}

	private Vector<TextInfo> m_AnimInfo = new Vector<TextInfo>();
}
