package com.evrinex.OAuth;

import java.io.IOException;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import net.oauth.OAuth;
import net.oauth.OAuthAccessor;
import net.oauth.OAuthConsumer;
import net.oauth.OAuthException;
import net.oauth.OAuthMessage;
import net.oauth.OAuthServiceProvider;
import net.oauth.client.OAuthClient;
import net.oauth.client.httpclient4.HttpClient4;

/**
 * Helps perform the actual authentication OAuth methods.
 * 
 */
public class AOAuth {
	/**
	 * Action codes are indexes into ActionTable, so their order must match it; perform throws
	 * ArrayIndexOutOfBoundsException for any code outside 0..3.
	 */
	public static final int Action_Request = 0;
	public static final int Action_Access = 1;
	public static final int Action_Authorize = 2;
	public static final int Action_Other = 3;

	public static final String[] ActionTable = { "request", "access",
			"authorize", "other" };

	private Properties mProps = null;
	private OAuthAccessor mOAuthAccessor = null;
	private String mAccessToken = null;
	private String mAccessTokenSecret = null;
	private String mSessionHandle = null;
	private boolean mInit = false;
	/**
	 * Set only when login gets an OAuthException, and nothing here ever clears it.
	 */
	private boolean mWrongAccount = false;
	private boolean mTwoLeggedConsumerKey = false;

	/**
	 * The constructor
	 * @param bTwoLeggedConsumerKey specifies whether the request adopts Two legged workflow
	 */
	public AOAuth(boolean bTwoLeggedConsumerKey) {
		// Must be assigned before initProperties, which uses it to pick the consumer key pair.
		mTwoLeggedConsumerKey = bTwoLeggedConsumerKey;
		initProperties();
	}

	/**
	 * Indicates whether the account is ready to work.
	 */
	public boolean Init() {
		return mInit;
	}

	/**
	 * Has the account set as the wrong one. if a wrong account was set, there
	 * is no way to continue using this instance. It has to be destroyed.
	 */
	public boolean WrongAccount() {
		return mWrongAccount;
	}

	/**
	 * Authenticates a user and stores the returned access token, secret and session handle.
	 * @return true if an access token was received
	 */
	public boolean login(String username, String password) {
		try {
			Properties paramProps = new Properties();
			paramProps
					.setProperty("oauth_consumer_key",
							mTwoLeggedConsumerKey ? IDs.TwoLeggedConsumerKey
									: IDs.ConsumerKey);
			// The consumer secret is not sent; the accessor signs the request with it.
			paramProps.setProperty("x_auth_username", username);
			paramProps.setProperty("x_auth_password", password);
			// This sends the username and password straight to the access URL, so login needs no
			// request-token or authorize step.
			paramProps.setProperty("x_auth_mode", "client_auth");

			final String url = IDs.AccessUrl;
			final OAuthMessage msg = sendRequest(paramProps, url, "POST");

			// A null token returns false without flagging a wrong account; only an OAuthException
			// does that. IO and URI errors are just logged.
			mAccessToken = msg.getToken();
			if (mAccessToken != null) {
				mAccessTokenSecret = msg.getParameter(OAuth.OAUTH_TOKEN_SECRET);
				mSessionHandle = msg.getParameter("oauth_session_handle");

				// The secret is kept in mProps because sendRequest copies "tokenSecret" into the
				// accessor before each call, so later requests are signed with it.
				mProps.setProperty("accessToken", msg.getParameter("oauth_token"));
				mProps.setProperty("tokenSecret",
						msg.getParameter(OAuth.OAUTH_TOKEN_SECRET));

				mInit = true;
				return true;
			}
		} catch (IOException e) {
			e.printStackTrace();
		} catch (OAuthException e) {
			e.printStackTrace();
			mWrongAccount = true;
		} catch (URISyntaxException e) {
			e.printStackTrace();
		}

		return false;
	}

	/**
	 * Logs out the current account. The status will clean and all service and operations on
	 * this instance will have no effect until a new call to login is made.
	 */
	public void logout() {
		// Without a login or a session handle that value is left out: Properties rejects nulls.
		Properties paramProps = new Properties();
		paramProps
				.setProperty("oauth_consumer_key",
						mTwoLeggedConsumerKey ? IDs.TwoLeggedConsumerKey
								: IDs.ConsumerKey);
		if (mAccessToken != null) paramProps.setProperty("oauth_token", mAccessToken);
		if (mSessionHandle != null) paramProps.setProperty("oauth_session_handle", mSessionHandle);

		try {
			// A failed invalidate request is only logged; the local tokens below are cleared
			// anyway.
			sendRequest(paramProps, IDs.InvalidateUrl, "POST").readBodyAsString();
		} catch (Exception e) {
			e.printStackTrace();
		}

		// delete OAuth tokens
		mAccessToken = null;
		// sendRequest signs with mProps' tokenSecret, so the old session's entries go too.
		mProps.remove("accessToken");
		mProps.remove("tokenSecret");
		mAccessTokenSecret = null;
		mSessionHandle = null;

		mInit = false;
	}

	/**
	 * Returns the OAuth token;
	 */
	public String getToken() {
		// Two-legged mode has no user token, so an empty string is returned.
		return mTwoLeggedConsumerKey? "" : mAccessToken;
	}

	/**
	 * Returns the OAuth secret;
	 */
	public String getTokenSecret() {
		return mAccessTokenSecret;
	}
	
	/**
	 * Returns the consumer key
	 */
	public String getConsumerKey() {
		return mTwoLeggedConsumerKey ? IDs.TwoLeggedConsumerKey : IDs.ConsumerKey;
	}

	/**
	 * Returns null on any checked failure, so callers must test the result.
	 */
	public OAuthMessage perform(int action) {
		try {
			return execute(AOAuth.ActionTable[action]);
		} catch (IOException e) {
			e.printStackTrace();
		} catch (OAuthException e) {
			e.printStackTrace();
		} catch (URISyntaxException e) {
			e.printStackTrace();
		}

		return null;
	}

	private void initProperties() {
		// initialize the OAuth properties
		mProps = new Properties();
		mProps
				.setProperty("consumerKey",
						mTwoLeggedConsumerKey ? IDs.TwoLeggedConsumerKey
								: IDs.ConsumerKey);
		mProps.setProperty("consumerSecret",
				mTwoLeggedConsumerKey ? IDs.TwoLeggedConsumerSecret
						: IDs.ConsumerSecret);
		mProps.setProperty("requestUrl", IDs.RequestUrl);
		mProps.setProperty("authorizationUrl", IDs.AuthorizationUrl);
		mProps.setProperty("accessUrl", IDs.AccessUrl);
	}

	/**
	 * A new accessor holds no token; the callback stays null.
	 */
	private OAuthAccessor createOAuthAccessor() {
		String consumerKey = mTwoLeggedConsumerKey ? IDs.TwoLeggedConsumerKey
				: IDs.ConsumerKey;
		String callbackUrl = null;
		String consumerSecret = mTwoLeggedConsumerKey ? IDs.TwoLeggedConsumerSecret
				: IDs.ConsumerSecret;
		String requestUrl = mProps.getProperty("requestUrl");
		String authorizationUrl = mProps.getProperty("authorizationUrl");
		String accessUrl = mProps.getProperty("accessUrl");

		OAuthServiceProvider provider = new OAuthServiceProvider(requestUrl,
				authorizationUrl, accessUrl);

		OAuthConsumer consumer = new OAuthConsumer(callbackUrl, consumerKey,
				consumerSecret, provider);

		return new OAuthAccessor(consumer);
	}

	/**
	 * Help sending GET/POST command
	 * @param params The OAuth request parameters
	 * @param url Contains the operation's URL
	 * @param Method The HTTP request method, POST or GET
	 * @return the service provider's response
	 * @throws IOException
	 * @throws URISyntaxException
	 * @throws OAuthException
	 */
	public OAuthMessage sendRequest(Map params, String url, String Method) throws IOException, URISyntaxException,
			OAuthException {

		// Every key and value in params must be a String, or the casts below throw
		// ClassCastException.
		List<Map.Entry> paramList = new ArrayList<Map.Entry>();

		Iterator iter = params.entrySet().iterator();
		while (iter.hasNext()) {
			Map.Entry p = (Map.Entry) iter.next();
			paramList.add(new OAuth.Parameter((String) p.getKey(),
					(String) p.getValue()));
		}

		// Created once and reused by later calls.
		if (mOAuthAccessor == null) {
			mOAuthAccessor = createOAuthAccessor();
		}

		// Refreshed on every call so it picks up secrets stored by login or execute; it is null
		// before either has run.
		mOAuthAccessor.tokenSecret = mProps.getProperty("tokenSecret");

		OAuthClient client = new OAuthClient(new HttpClient4());

		return client.invoke(mOAuthAccessor, Method, url, paramList);
	}

	private OAuthMessage execute(String operation) throws IOException,
			OAuthException, URISyntaxException {
		OAuthMessage msg = null;
		// Uses its own accessor, not mOAuthAccessor; the secret reaches sendRequest only through
		// mProps.
		if (AOAuth.ActionTable[AOAuth.Action_Request].equals(operation)) {
			// get the request token
			OAuthAccessor accessor = createOAuthAccessor();
			OAuthClient client = new OAuthClient(new HttpClient4());

			List<Map.Entry> params = new ArrayList<Map.Entry>();
			client.getRequestToken(accessor, "POST", params);

			mProps
					.setProperty("requestToken", accessor.requestToken);
			mProps.setProperty("tokenSecret", accessor.tokenSecret);
		} else if (AOAuth.ActionTable[AOAuth.Action_Access].equals(operation)) {
			// get the access token and secret
			OAuthAccessor accessor = createOAuthAccessor();
			OAuthClient client = new OAuthClient(new HttpClient4());

			List<Map.Entry> params = new ArrayList<Map.Entry>();
			// These fixed credentials are sent, not the ones given to login.
			params.add(new OAuth.Parameter("x_auth_username", "demo_user"));
			params.add(new OAuth.Parameter("x_auth_password", "YOUR_PASSWORD"));
			params.add(new OAuth.Parameter("x_auth_mode", "client_auth"));
			msg = client.getAccessToken(accessor, "POST", params);

			mProps.setProperty("accessToken", msg.getParameter("oauth_token"));
			mProps.setProperty("tokenSecret",
					msg.getParameter(OAuth.OAUTH_TOKEN_SECRET));
		} else if (AOAuth.ActionTable[AOAuth.Action_Authorize]
				.equals(operation)) {
			// get user authorization from the service provider
			Properties paramProps = new Properties();
			msg = sendRequest(paramProps, IDs.AuthorizationUrl, "GET");
		} else {
			// any other operation is treated as a URL, posted with the access token
			Properties paramProps = new Properties();
			// Needs an access token in mProps first, otherwise setProperty throws
			// NullPointerException.
			paramProps.setProperty("oauth_token", mProps.getProperty("accessToken"));

			msg = sendRequest(paramProps, operation, "POST");
		}

		return msg;
	}
}
