/*
 * Checks how two storage services parse a folder listing into content entries. files() wraps File
 * elements in a Files root and returns that root, and file() writes each entry with its Attributes
 * before its name and id, giving the extension as the text after the last dot of the name. The
 * first test checks that legacy models are paired with the PNG named like them wherever it is
 * listed, that a newer internal version is dropped, and that titles are URL-decoded. The second
 * checks that only one of five entries is kept for the .ipm service.
 */
package com.evrinex.OAuth;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.w3c.dom.Node;

@RunWith(RobolectricTestRunner.class)
public class ServicesTest {

	static Node files(String xml) throws Exception {
		return DocumentBuilderFactory.newInstance().newDocumentBuilder()
				.parse(new ByteArrayInputStream(("<Files>" + xml + "</Files>").getBytes(StandardCharsets.UTF_8)))
				.getDocumentElement();
	}

	static String file(String id, String name, String mime, String attributes) {
		return "<File><Attributes>" + attributes + "</Attributes><name>" + name + "</name><id>" + id
				+ "</id><mimeType>" + mime + "</mimeType><fileExtension>" + name.replaceAll(".*\\.", "")
				+ "</fileExtension></File>";
	}

	static String attribute(String name, String value) {
		return "<Attribute><name>" + name + "</name><value>" + value + "</value></Attribute>";
	}

	@Test
	public void legacyFilesGetTheThumbnailOfTheirNameAndNewerVersionsAreDropped() throws Exception {
		ArrayList<NitrogenContent> list = new ArrayList<NitrogenContent>();
		// Arm.png is listed before Arm.fysc and Base.png after Base.fysc, so a thumbnail is paired
		// by name whatever its order. The PNGs and New.fysc, which has internal version 2.0, do
		// not become entries, which leaves two.
		new InvtPubService(new MyStorage()).parseFiles(files(
				file("t2", "Arm.png", "image/png", "")
				+ file("f1", "Arm.fysc", "application/octet-stream", "\n  " + attribute("x-ads-metatitle", "Robot%20Arm") + "\n")
				+ file("f2", "Base.fysc", "application/octet-stream", "")
				+ file("f3", "New.fysc", "application/octet-stream", attribute("x-ads-metainternalversion", "2.0"))
				+ file("t1", "Base.png", "image/png", "")), list);
		assertEquals(2, list.size());
		NitrogenFile arm = (NitrogenFile) list.get(0);
		// The title comes from x-ads-metatitle URL-decoded, "Robot%20Arm" giving "Robot Arm", even
		// with whitespace text around the attribute.
		assertEquals("Robot Arm", arm.Title);
		assertEquals("t2", arm.ThumbnailID);
		// The stored thumbnail name is the thumbnail's id plus ".png".
		assertEquals("t2.png", arm.PersistentThumbsName);
		assertEquals("t1", ((NitrogenFile) list.get(1)).ThumbnailID);
	}

	@Test
	public void onlyOctetStreamIpmAndInstructionFilesAreKept() throws Exception {
		ArrayList<NitrogenContent> list = new ArrayList<NitrogenContent>();
		// Only Gear.ipm stays, being an .ipm with an octet-stream type. Picture.IPM has an image
		// type, and Model.fysc and Steps.INSTRUCTION are dropped as well.
		new NitrousService(new MyStorage()).parseFiles(files(
				file("a", "Gear.ipm", "application/octet-stream", "\n  " + attribute("x-ads-metanumprototriangles", "1000") + "\n")
				+ file("b", "Gear.png", "image/png", "")
				+ file("c", "Picture.IPM", "image/png", "")
				+ file("d", "Model.fysc", "application/octet-stream", "")
				+ file("e", "Steps.INSTRUCTION", "application/octet-stream", "")), list);
		assertEquals(1, list.size());
		NitrogenFileForIPM gear = (NitrogenFileForIPM) list.get(0);
		// With no title attribute, the title is the name without its extension.
		assertEquals("Gear", gear.Title);
		assertEquals(1000, gear.NumProtoTriangles);
		// Here the thumbnail name comes from the entry's own id "a", not from Gear.png's id "b".
		assertEquals("a.png", gear.PersistentThumbsName);
		// no thumbnail folder or id in its metadata: there is no thumbnail to fetch
		assertFalse(gear.downloadThumbnail(new MyStorage(), "a.png"));
	}
}
