/*
 * Parses a pending-transactions response into a league name, an optional result flag and a list of
 * transaction groups. Each TransactionGroupModel reads its TYPE and parses every DATA element as a
 * trade or a waiver, and both are exposed through the common Transaction interface. Trades carry
 * fixed-length description lines and the players sent and received; waivers carry the add, drop
 * and time fields. The player, waiver and trade classes are static and standalone, while the group
 * class is an inner class that uses the outer model's JSON helpers.
 */
package com.zenvevex.espnfantasylm.model;

import com.zenvevex.android.commons.util.JSONUtil;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * This class is a data model for pending transactions.
 */
public class PendingTransactionsModel extends EspnModel {

	/**
	 * One player reference in a trade, read from the name and link keys. Both fields are null when
	 * absent.
	 */
	public static class PlayerModel implements Serializable {
		private String mName;
		private String mLink;
		public PlayerModel(JSONObject player) {
			super();
			mName = JSONUtil.getString("name", null, player);
			mLink = JSONUtil.getString("link", null, player);
		}
		public String getName() {
			return mName;
		}
		public String getLink() {
			return mLink;
		}
	}
	
	/**
	 * Common view over waiver and trade entries, so a group can hold both in one list. Because it
	 * extends Serializable, every implementation is serializable too.
	 */
	public interface Transaction extends Serializable {
		public String getTransactionId();
		public String getType();
	}
	
	public static class WaiverTransactionModel implements Transaction {

		private static final String TRANSACTION_TYPE_WAIVER_CLAIM = "waivers";
		private String mTransactionId;
		private String mType;
		private String mCancelUrl;
		private String mAdd;
		private String mDrop;
		private String mTime;
		public WaiverTransactionModel(JSONObject waiver) {
			super();
			mTransactionId = JSONUtil.getString("TRANSACTION_ID", null, waiver);
			mType = JSONUtil.getString("TYPE", null, waiver);
			mCancelUrl = JSONUtil.getString("CANCEL_URL", null, waiver);
			mAdd = JSONUtil.getString("ADD", null, waiver);
			mDrop = JSONUtil.getString("DROP", null, waiver);
			mTime = JSONUtil.getString("TIME", null, waiver);
			// Clears the drop when it repeats the time text. With DROP and TIME holding the same
			// string, getDrop returns null while getTime keeps the string. If either value is
			// null, DROP is left as read.
			if (mDrop != null) {
				if (mTime != null) {
					if (mDrop.equals(mTime)) {
						mDrop = null;
					}
				}
			}
		}
		@Override
		public String getTransactionId() {
			return mTransactionId;
		}
		@Override
		public String getType() {
			return mType;
		}
		public String getAdd() {
			return mAdd;
		}
		public String getDrop() {
			return mDrop;
		}
		public String getTime() {
			return mTime;
		}
		public String getCancelUrl() {
			return mCancelUrl;
		}
	}
	
	public static class TradeTransactionModel implements Transaction {

		public static final String TRANSACTION_TYPE_TRADE_ACCEPTED = "tradeAccepted";
		public static final String TRANSACTION_TYPE_TRADE_PROPOSED = "tradeProposed";
		public static final String TRANSACTION_TYPE_TRADE_OFFERED = "tradeOffered";
		
		private String mTransactionId;
		private String mType;
		private String mAcceptUrl;
		private String mDeclineUrl;
		private String mCancelUrl;
		private List<String> mDescriptionLines;
		private List<PlayerModel> mSendPlayers;
		private List<PlayerModel> mReceivePlayers;
		
		public TradeTransactionModel(JSONObject trade) {
			super();
			mTransactionId = JSONUtil.getString("TRANSACTION_ID", null, trade);
			mType = JSONUtil.getString("TYPE", null, trade);
			mAcceptUrl = JSONUtil.getString("ACCEPT_URL", null, trade);
			mDeclineUrl = JSONUtil.getString("DECLINE_URL", null, trade);
			mCancelUrl = JSONUtil.getString("CANCEL_URL", null, trade);
			mDescriptionLines = new ArrayList<String>();
			// A missing DESCRIPTION falls back to an empty array.
			JSONArray descriptionArray = JSONUtil.getJSONArray("DESCRIPTION", new JSONArray(), trade);
			// Always produces exactly four lines, padding with empty strings. A two-entry
			// DESCRIPTION gives [first, second, "", ""], and entries after the fourth are dropped.
			for (int i=0; i<4; i++) {
				mDescriptionLines.add(JSONUtil.getString(i, "", descriptionArray));
			}
			mSendPlayers = new ArrayList<PendingTransactionsModel.PlayerModel>();
			mReceivePlayers = new ArrayList<PendingTransactionsModel.PlayerModel>();
			// Without a PLAYERS object, both player lists stay empty but non-null.
			JSONObject players = JSONUtil.getJSONObject("PLAYERS", null, trade);
			if (players != null) {
				// Send and Receive are read independently, each falling back to an empty array, so
				// either may be missing on its own.
				JSONArray playersArray = JSONUtil.getJSONArray("Send", new JSONArray(), players);
				for (int i=0; i<playersArray.length(); i++) {
					JSONObject player = JSONUtil.getJSONObject(i, new JSONObject(), playersArray);
					mSendPlayers.add(new PlayerModel(player));
				}
				playersArray = JSONUtil.getJSONArray("Receive", new JSONArray(), players);
				for (int i=0; i<playersArray.length(); i++) {
					JSONObject player = JSONUtil.getJSONObject(i, new JSONObject(), playersArray);
					mReceivePlayers.add(new PlayerModel(player));
				}
			}
		}

		@Override
		public String getTransactionId() {
			return mTransactionId;
		}
		@Override
		public String getType() {
			return mType;
		}
		public String getAcceptUrl() {
			return mAcceptUrl;
		}
		public String getDeclineUrl() {
			return mDeclineUrl;
		}
		public String getCancelUrl() {
			return mCancelUrl;
		}
		public List<String> getDescriptionLines() {
			return mDescriptionLines;
		}
		public List<PlayerModel> getSendPlayers() {
			return mSendPlayers;
		}
		public List<PlayerModel> getReceivePlayers() {
			return mReceivePlayers;
		}
	}
	
	/**
	 * A titled group of transactions. As an inner class, it calls the outer model's getString,
	 * getJSONArray and getJSONObject.
	 */
	public class TransactionGroupModel implements Serializable {
		private static final String TRANSACTION_TYPE_TRADES = "trades";
		private static final String TRANSACTION_TYPE_WAIVERS = "waivers";
		private String mTitle;
		private String mType;
		private List<Transaction> mTransactions;
		private String mMoveUrl;
		public TransactionGroupModel(JSONObject group) {
			super();
			mTitle = getString("TITLE", null, group);
			// TYPE falls back to an empty string, which matches neither known type.
			mType = getString("TYPE", "", group);
			mTransactions = new ArrayList<Transaction>();
			JSONArray data = getJSONArray("DATA", new JSONArray(), group);
			for (int i=0; i<data.length(); i++) {
				// The type check is exact and case-sensitive, and it is repeated for each element.
				// A group whose TYPE is neither trades nor waivers ends up with an empty
				// transaction list even when DATA has entries.
				if (TRANSACTION_TYPE_TRADES.equals(mType)) {
					JSONObject trade = getJSONObject(i, new JSONObject(), data);
					mTransactions.add(new TradeTransactionModel(trade));
				} else if (TRANSACTION_TYPE_WAIVERS.equals(mType)) {
					JSONObject waiver = getJSONObject(i, new JSONObject(), data);
					mTransactions.add(new WaiverTransactionModel(waiver));
				}
			}
			mMoveUrl = getString("MOVE_URL", null, group);
		}
		public List<Transaction> getTransactions() {
			return mTransactions;
		}
		public String getTitle() {
			return mTitle;
		}
		public String getType() {
			return mType;
		}
		public String getMoveUrl() {
			return mMoveUrl;
		}
	}

	private String mLeagueName;
	private List<TransactionGroupModel> mTableContents;
	/**
	 * Boxed so it can be null. It stays null when RESULT is absent or the response has an error.
	 */
	private Boolean mResultSuccess;

	public PendingTransactionsModel(JSONObject pendingTransactions) {
		super(pendingTransactions);
		if (!hasError()) {
			if (pendingTransactions.has("RESULT")) {
				// True only when RESULT equals success ignoring case. Any other value, or the "no"
				// fallback, gives false.
				mResultSuccess = "success".equalsIgnoreCase(getString("RESULT", "no", pendingTransactions));
			}
			
			mLeagueName = getString("LEAGUE_NAME", null, pendingTransactions);

			// Created only on the no-error path, so getTableContents returns null for an error
			// response.
			mTableContents = new ArrayList<PendingTransactionsModel.TransactionGroupModel>();
			JSONArray tableContents = getJSONArray("TABLE_CONTENTS", new JSONArray(), pendingTransactions);
			for (int i=0; i<tableContents.length(); i++) {
				mTableContents.add(new TransactionGroupModel(getJSONObject(i, new JSONObject(), tableContents)));
			}
		}
	}

	public String getLeagueName() {
		return mLeagueName;
	}

	public List<TransactionGroupModel> getTableContents() {
		return mTableContents;
	}

	public Boolean getResultSuccess() {
		return mResultSuccess;
	}

}
