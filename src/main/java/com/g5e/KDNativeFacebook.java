/*
 * Connects native code to the Facebook Android SDK. Each public method starts a login, logout,
 * dialog or photo upload, and the outcome goes back through a static native callback that receives
 * the constructor's handle and a success flag. The constructor loads the access token and expiry
 * from private shared preferences. A successful login writes them there, and a successful logout
 * clears them. The object registers as an activity-result listener so that single sign-on results
 * reach authorizeCallback. destroy unregisters it and zeroes the handle.
 */
package com.g5e;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.text.format.DateUtils;

import com.facebook.android.AsyncFacebookRunner;
import com.facebook.android.DialogError;
import com.facebook.android.Facebook;
import com.facebook.android.FacebookError;

import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.MalformedURLException;
import java.util.Iterator;

import org.json.JSONObject;

public class KDNativeFacebook extends Facebook implements KDNativeContext.OnResultListener
{
	/**
	 * Name of the preferences file that holds the saved session; logout clears the whole file, not
	 * only the two keys below.
	 */
	private static final String SESSION_KEY = "facebook-session";
	private static final String SESSION_TOKEN = "access_token";
	private static final String SESSION_EXPIRES = "expires_in";

	protected KDNativeContext	m_NativeContext;
	/**
	 * Listener callbacks read this field when they run, so a callback that arrives after destroy
	 * passes 0.
	 */
	protected long				m_NativeHandle;

	public KDNativeFacebook(KDNativeContext nativeContext, long nativeHandle, String appID)
	{
		super(appID);
		m_NativeContext = nativeContext;
		m_NativeHandle = nativeHandle;

		SharedPreferences sessionStorage = m_NativeContext.getActivity().getSharedPreferences(SESSION_KEY, Context.MODE_PRIVATE);
		// With nothing saved, the token is null and the expiry is 0, so the SDK starts with no
		// session.
		setAccessToken(sessionStorage.getString(SESSION_TOKEN, null));
		setAccessExpires(sessionStorage.getLong(SESSION_EXPIRES, 0));

		// Without this registration, onActivityResult never receives the sign-on activity's result
		// and that login path never finishes.
		m_NativeContext.onResultListeners.add(this);
	}

	public void destroy()
	{
		m_NativeContext.onResultListeners.remove(this);
		m_NativeHandle = 0;
	}

	public void loginAsync(String params)
	{
		// Stays empty, so no permissions are requested, when params is null, empty, unparsable or
		// has no "scope" key.
		String[] permissions = new String[0];
		if (params != null && params.length() != 0)
		{
			try
			{
				// Example: {"scope":"a,b"} is split on commas into the permissions ["a","b"].
				JSONObject json = new JSONObject(params);
				if (json.has("scope"))
				{
					String permissionStr = json.getString("scope");
					if (permissionStr != null)
						permissions = TextUtils.split(permissionStr, ",");
				}
			}
			catch (Exception e)
			{
				// Parse errors are only logged; login still proceeds with whatever permissions
				// were set.
				e.printStackTrace();
			}
		}

		// -1 is used when the manifest has no KD_FACEBOOK_SSO_CODE meta-data; a value that is not
		// an integer makes parseInt throw out of loginAsync.
		int requestCode = -1;
		String activityCode = KDUtils.getMetaDataString(m_NativeContext.getActivity(), "KD_FACEBOOK_SSO_CODE");
		if (activityCode != null)
			requestCode = Integer.parseInt(activityCode);

		authorize(m_NativeContext.getActivity(), permissions, requestCode, new DialogListener()
		{
			@Override public void onFacebookError(FacebookError e) 		{ kdFacebookEndLogin(m_NativeHandle, false); }
			@Override public void onError(DialogError e)				{ kdFacebookEndLogin(m_NativeHandle, false); }
			@Override public void onComplete(Bundle values)
			{
				Context context = m_NativeContext.getActivity();
				SharedPreferences sessionStorage = context.getSharedPreferences(SESSION_KEY, Context.MODE_PRIVATE);
				SharedPreferences.Editor editor = sessionStorage.edit();
				// Token and expiry are persisted only on success, so the constructor can restore
				// them on the next launch.
				editor.putString(SESSION_TOKEN, getAccessToken());
				editor.putLong(SESSION_EXPIRES, getAccessExpires());
				// commit writes synchronously, so the session is stored before native code learns
				// that login finished.
				editor.commit();
				kdFacebookEndLogin(m_NativeHandle, true);
			}
			@Override public void onCancel() 							{ kdFacebookEndLogin(m_NativeHandle, false); }
		});
	}

	public void logoutAsync()
	{
		// The runner performs logout on its own thread, so these listener methods run off the UI
		// thread.
		AsyncFacebookRunner runner = new AsyncFacebookRunner(this);
		runner.logout(m_NativeContext.getActivity(), new AsyncFacebookRunner.RequestListener()
		{
			@Override public void onIOException(IOException e, Object state) 										{ kdFacebookEndLogout(m_NativeHandle, false); }
			@Override public void onFileNotFoundException(FileNotFoundException e, Object state) 					{ kdFacebookEndLogout(m_NativeHandle, false); }
			@Override public void onMalformedURLException(MalformedURLException e, Object state) 					{ kdFacebookEndLogout(m_NativeHandle, false); }
			@Override public void onFacebookError(FacebookError e, Object state) 									{ kdFacebookEndLogout(m_NativeHandle, false); }

			@Override
			public void onComplete(String response, Object state)
			{
				Context context = m_NativeContext.getActivity();
				SharedPreferences sessionStorage = context.getSharedPreferences(SESSION_KEY, Context.MODE_PRIVATE);
				SharedPreferences.Editor editor = sessionStorage.edit();
				editor.clear();
				editor.commit();
				kdFacebookEndLogout(m_NativeHandle, true);
			}
		});
	}

	public void dialogAsync(String dialog, String params)
	{
		Bundle bundle = new Bundle();
		try
		{
			// Every top-level JSON key becomes a string entry in the dialog bundle, because
			// getString turns numbers into text; e.g. {"n":5} gives "n" → "5". A null params makes
			// the JSONObject constructor throw, which takes the failure path below.
			JSONObject json = new JSONObject(params);
			Iterator<String> keys = json.keys();
			while (keys.hasNext())
			{
				String key = keys.next();
				bundle.putString(key, json.getString(key));
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
			// After a bad params string, native code gets a failure and the dialog does not open.
			kdFacebookEndDialog(m_NativeHandle, false);
			return;
		}

		dialog(m_NativeContext.getActivity(), dialog, bundle, new DialogListener()
		{
			@Override public void onFacebookError(FacebookError e) 		{ kdFacebookEndDialog(m_NativeHandle, false); }
			@Override public void onError(DialogError e)				{ kdFacebookEndDialog(m_NativeHandle, false); }
			@Override public void onComplete(Bundle values)				{ kdFacebookEndDialog(m_NativeHandle, true); }
			@Override public void onCancel()							{ kdFacebookEndDialog(m_NativeHandle, false); }
		});
	}

	/**
	 * pixels holds width×height ARGB ints, row by row; createBitmap throws if the array is shorter
	 * than that.
	 */
	public void uploadPhotoAsync(int pixels[], int width, int height, String text)
	{
		// create image
		Bitmap bmp = Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888);
		if (bmp == null)
		{
			kdFacebookEndUpload(m_NativeHandle, false);
			return;
		}

		// export to jpeg
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		// The bitmap is encoded as JPEG at quality 90 into memory; if encoding fails, native code
		// gets a failure and nothing is uploaded or saved.
		if (!bmp.compress(Bitmap.CompressFormat.JPEG, 90, bos))
		{
			kdFacebookEndUpload(m_NativeHandle, false);
			return;
		}

		// upload to facebook
		Bundle params = new Bundle();
		params.putString("message", text);
		params.putByteArray("image", bos.toByteArray());
		// request returns at once and the result arrives on the listener later, so the gallery
		// save below runs whatever the upload's outcome.
		new AsyncFacebookRunner(this).request("me/photos", params, "POST", new AsyncFacebookRunner.RequestListener()
		{
			@Override public void onIOException(IOException e, Object state) 										{ kdFacebookEndUpload(m_NativeHandle, false); }
			@Override public void onFileNotFoundException(FileNotFoundException e, Object state) 					{ kdFacebookEndUpload(m_NativeHandle, false); }
			@Override public void onMalformedURLException(MalformedURLException e, Object state) 					{ kdFacebookEndUpload(m_NativeHandle, false); }
			@Override public void onFacebookError(FacebookError e, Object state) 									{ kdFacebookEndUpload(m_NativeHandle, false); }
			@Override public void onComplete(String response, Object state)											{ kdFacebookEndUpload(m_NativeHandle, true); }
		}, null);

		// save to gallery
		StringBuilder title = new StringBuilder();
		title.append(m_NativeContext.getActivity().getTitle());
		title.append(" ");
		// The gallery title is the activity title, a space, then the current date and time,
		// formatted for the device locale.
		title.append(DateUtils.formatDateTime(m_NativeContext.getActivity(), System.currentTimeMillis(), DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_DATE));
		MediaStore.Images.Media.insertImage(m_NativeContext.getActivity().getContentResolver(), bmp, title.toString(), text);
	}

	// managed invocation
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
	    // Every activity result is forwarded; authorizeCallback decides whether it belongs to the
	    // pending authorization.
	    authorizeCallback(requestCode, resultCode, data);
	}

	/**
	 * Implemented natively; each of the four receives the handle and whether its operation
	 * succeeded.
	 */
	native static void kdFacebookEndLogin(long handle, boolean success);
	native static void kdFacebookEndLogout(long handle, boolean success);
	native static void kdFacebookEndDialog(long handle, boolean success);
	native static void kdFacebookEndUpload(long handle, boolean success);
}
