package com.evtetec.id.android;

import com.evtetec.id.android.constants.DIDTokenConst;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Disney Identity Guest token publicly accessible methods.
 *
 */
@SuppressWarnings("WeakerAccess")
public final class DIDToken implements DIDTokenConst {
	/**
	 * This JSON object is shared. The setters below change it in place, and getTokenJSON returns
	 * the same object.
	 */
	private final JSONObject token;

	protected DIDToken(JSONObject token) { this.token = token; }

	public JSONObject getTokenJSON() { return token; }

	public String getAccessToken()   { return DIDUtils.getString(token, "access_token"); }
	public String getRefreshToken()  { return DIDUtils.getString(token, "refresh_token"); }
	public String getBlueCookie()    { return DIDUtils.getString(token, "blue_cookie"); }
	public String getSso()           { return DIDUtils.getString(token, "sso"); }
	public String getSWID()          { return DIDUtils.getString(token, "swid"); }
	public int    getTTL()           { return DIDUtils.getInt(token, "ttl"); }
	public int    getRefreshTTL()    { return DIDUtils.getInt(token, "refresh_ttl"); }
	public String getScope()         { return DIDUtils.getString(token, "scope"); }
	/**
	 * Times are stored as ISO 8601 strings and returned in milliseconds, as the seconds helpers
	 * divide by 1000.
	 */
	public long   getCreated()       { return DIDUtils.toUnixTime(DIDUtils.getString(token, "created")); }
	public long   getExpires()       { return DIDUtils.toUnixTime(DIDUtils.getString(token, "expires")); }
	public long   getHighTrust()     { return DIDUtils.toUnixTime(DIDUtils.getString(token, "high_trust")); }
	public String getAuthenticator() { return DIDUtils.getString(token, "authenticator"); }

	/**
	 * @return Estimated number of seconds until token expiration.
	 */
	public long secondsUntilTokenExpiration(){
		// Each side is cut to whole seconds before subtracting. Example: expires 10500 ms, now
		// 9900 ms gives 10 - 9 = 1.
		return getExpires() / 1000 - System.currentTimeMillis() / 1000;
	}

	/**
	 * @return Estimated number of seconds until trust level should reset.
	 */
	public long secondsUntilLowTrust(){
		// High trust lasts HIGH_TRUST_WINDOW_IN_SECONDS from the high_trust time; zero or less
		// means the window has passed.
		return getHighTrust() / 1000 + HIGH_TRUST_WINDOW_IN_SECONDS - System.currentTimeMillis() / 1000;
	}

	/**
	 * @return Token trust level.
	 */
	public boolean getLowTrust(){
		// True if there is no access token, no high-trust time, or the window has run out.
		return !hasAccessToken() || !hasHighTrust() || secondsUntilLowTrust() <= 0;
	}

	/**
	 * Sets the token creation time.
	 */
	public void setCreated(){
		// Writes only when the field is absent, so the first creation time is kept; a JSON failure
		// is ignored.
		if(hasToken() && !hasCreated()){
			try { token.put("created", DIDUtils.toISO8601Time(System.currentTimeMillis())); }
			catch(JSONException ignore){}
		}
	}

	/**
	 * Calculates and sets expiration time using TTL value.
	 * Will only set if current expiration is not present and TTL value is present.
	 */
	public void setExpired(){
		if(hasToken() && hasTTL() && !hasExpires()){
			// 1000L keeps the multiply in long, so a large TTL cannot overflow int. Example: ttl
			// 3600 gives expires = now + 3,600,000 ms. Once set, expires does not follow later TTL
			// changes.
			try { token.put("expires", DIDUtils.toISO8601Time(System.currentTimeMillis() + getTTL() * 1000L)); }
			catch(JSONException ignore){}
		}
	}

	/**
	 * Sets high trust time if current high trust field is not present.
	 */
	public void setHighTrust(){
		if(hasToken() && !hasHighTrust()) newHighTrust();
	}

	/**
	 * Sets high trust time overwriting the current high trust value if present.
	 */
	void newHighTrust(){
		// Unlike setHighTrust, this always overwrites and does not check hasToken.
		try { token.put("high_trust", DIDUtils.toISO8601Time(System.currentTimeMillis())); }
		catch(JSONException ignore){}
	}

	public boolean hasToken()        { return !DIDUtils.isNullOrEmpty(token); }
	public boolean hasAccessToken()  { return DIDUtils.hasKey(token, "access_token"); }
	public boolean hasRefreshToken() { return DIDUtils.hasKey(token, "refresh_token"); }
	public boolean hasBlueCookie()   { return DIDUtils.hasKey(token, "blue_cookie"); }
	public boolean hasSso()          { return DIDUtils.hasKey(token, "sso"); }
	public boolean hasSWID()         { return DIDUtils.hasKey(token, "swid"); }
	public boolean hasTTL()          { return DIDUtils.hasKey(token, "ttl"); }
	public boolean hasRefreshTTL()   { return DIDUtils.hasKey(token, "refresh_ttl"); }
	public boolean hasScope()        { return DIDUtils.hasKey(token, "scope"); }
	public boolean hasCreated()      { return DIDUtils.hasKey(token, "created"); }
	public boolean hasExpires()      { return DIDUtils.hasKey(token, "expires"); }
	public boolean hasHighTrust()    { return DIDUtils.hasKey(token, "high_trust"); }
}
