/*
 * Application settings are exchanged with the sync server through the same two-step cycle as
 * receipts, with the remaining field linking createRequest to processResponse. createRequest walks
 * every Setting and sends up to 100 exportable, locally changed ones, clearing their change flag
 * as it goes. It counts the rest only when determineRemaining is set. processResponse applies
 * server rows to matching settings according to each setting's value type, then writes the sync
 * statistics. No database transaction is used here.
 */
package com.brideto.cashbox.model.network;

import app.core.AppLog;
import app.db.DbOpenHelper;
import app.model.DataExchangeMode;
import app.model.Setting;
import org.joda.time.DateTime;
import app.util.JsonHelper;
import app.util.Utility;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class SettingsSyncService extends SyncTask {
	/**
	 * Counts exportable changed settings past the first 100. createRequest resets it and
	 * processResponse copies it into remainingSend.
	 */
	private int remaining = 0;

	@Override
	public String getName() {
		return "sd_settings";
	}

	@Override
	public boolean isSendEnabled() {
		// Both directions are always enabled for settings, regardless of any direction setting.
		return true;
	}

	@Override
	public boolean isReceiveEnabled() {
		return true;
	}

	@Override
	public void processResponse(JSONObject jsonResponseDocument, JSONObject jsonStatsDocument, ServiceSyncHelper.SyncState state) {
		int countUpdate = 0;
		int countError = 0;
		JSONArray syncData = jsonResponseDocument.optJSONArray("serverData");
		// Unlike receipts, an empty array just runs no iterations. Each row's exception is caught
		// and counted so the remaining rows are still applied.
		if (syncData != null) {
			for (int rowNumber = 0; rowNumber < syncData.length(); rowNumber++) {
				try {
					JSONObject currentRowJson = syncData.getJSONObject(rowNumber);

					DateTime changeTime = Utility.parseUtcDateTime(JsonHelper.getStringOrDefault(currentRowJson, "ChangedDateTimeUTC", null));
					Setting setting = Setting.findByName(JsonHelper.getStringOrDefault(currentRowJson, "Name", ""));

					// Unknown names are logged and skipped without counting as errors.
					if (setting == null) {
						AppLog.warnTagged("Speedy", "ServiceSyncSettings.readFromSyncData: unknown settings name " + JsonHelper.getStringOrDefault(currentRowJson, "Name", "<empty>"));
						continue;
					}
					// A server value is applied only when the setting may be imported, the row's
					// AppUUID equals this app's APP_UUID, and its change time is strictly later
					// than the local one.
					if ((setting.getExchangeMode() == DataExchangeMode.IMPORTONLY || setting.getExchangeMode() == DataExchangeMode.EXPORTIMPORT)//
							&& JsonHelper.getStringOrDefault(currentRowJson, "AppUUID", "").equals(Setting.APP_UUID.getValue())//
							&& changeTime.isAfter(setting.getChangedDateTime())//
					) {
						// Counted before the type switch, so a setting whose type falls to the
						// default branch still counts as updated.
						countUpdate++;

						switch (setting.getValueType()) {
						case STRING:
							setting.setValue(JsonHelper.getStringOrDefault(currentRowJson, "Value", ""));
							break;
						case BOOL:
							setting.setBoolean(Utility.isTrueValue(JsonHelper.getStringOrDefault(currentRowJson, "Value", null)));
							break;
						case INT:
							// optInt and optDouble also accept numeric strings, such as the "42"
							// that createRequest sends for an INT setting.
							setting.setIntValue(currentRowJson.optInt("Value", 0));
							break;
						case LONG:
							setting.setLongValue(Utility.parseLongOrDefault(JsonHelper.getStringOrDefault(currentRowJson, "Value", null), 0));
							break;
						case DOUBLE:
							setting.setDoubleValue(currentRowJson.optDouble("Value", 0));
							break;
						case DATETIME:
							setting.setDateTimeValue(Utility.parseUtcDateTime(JsonHelper.getStringOrDefault(currentRowJson, "Value", null)));
							break;
						default:
							AppLog.warnTagged("Speedy", "ServiceSyncSettings.readFromSyncData: BasicSetting " + setting.name() + " has unknown type " + setting.getValueType().name());
						}

						// Stores the server's change time, so a repeated row with the same time
						// fails the isAfter test next time.
						setting.setChangeInfo(0, changeTime, true);

					}
				} catch (Exception e) {
					AppLog.errorTagged("Speedy", "ServiceSyncSettings.readFromSyncData: " + e.getClass().toString() + ". " + e.getMessage());
					countError++;
				}
			}
		}

		try {
			// Statistik schreiben
			ServiceSyncHelper.SyncStats syncStats = state.getOrCreateStats("sd_settings");

			JSONObject statsRowForBasicSettings = jsonStatsDocument.optJSONObject("sd_settings");
			if (statsRowForBasicSettings == null) {
				syncStats.resetSendCounters();
				syncStats.resetReceiveCounters();
			} else {
				// Stats schreiben BasicSettings
				syncStats.transmitted = statsRowForBasicSettings.optInt("transmitted");
				syncStats.inserted = statsRowForBasicSettings.optInt("inserted");
				syncStats.updated = statsRowForBasicSettings.optInt("updated");
				syncStats.errors = statsRowForBasicSettings.optInt("error");

				syncStats.remainingSend = remaining;
				syncStats.returned = statsRowForBasicSettings.optInt("returned");
				// Settings are never inserted, so createdCount is always 0 and zeroCount holds the
				// number applied.
				syncStats.createdCount = 0;
				syncStats.zeroCount = countUpdate;
				syncStats.receiveErrors = countError;
				syncStats.remainingReceive = statsRowForBasicSettings.optInt("remaining");
				if (statsRowForBasicSettings.optInt("transmitted") != 0 || statsRowForBasicSettings.optInt("returned") != 0) {
					AppLog.debugTagged("Speedy", "Sync sd_settings: sent " + statsRowForBasicSettings.optInt("transmitted") + " (remaining " + syncStats.remainingSend + "), received "
							+ statsRowForBasicSettings.optInt("returned") + " (remaining " + syncStats.remainingReceive + ")");
				}
				syncStats.sendLimitReached = statsRowForBasicSettings.optInt("transmitted") >= 100;
				if (syncStats.sendLimitReached) {
					AppLog.warnTagged("Speedy", "Sync sd_settings: send limit reached!");
				}
				syncStats.receiveLimitReached = statsRowForBasicSettings.optInt("returned") >= 100;
				if (syncStats.receiveLimitReached) {
					AppLog.warnTagged("Speedy", "Sync sd_settings: receive limit reached!");
				}

			}
		} catch (Exception e) {
			AppLog.errorTagged("Speedy", "ServiceSyncSettings.readFromSyncData: write stats exception " + e.getClass().toString() + ". " + e.getMessage());
		}
	}

	@Override
	public void resetBalancePositions() {
		// Sets the change flag of every Setting to -1, the same marker value the receipts reset
		// writes.
		for (Setting setting : Setting.values()) {
			setting.setChangedLocally(-1);
		}

	}

	@Override
	public JSONObject createRequest(List queuedRows, boolean determineRemaining) {
		try {
			remaining = 0;
			JSONArray clientData = new JSONArray();
			if (isReceiveEnabled()) {
				int countRows = 0;
				for (Setting setting : Setting.values()) {

					// Only exportable settings with a pending change are considered. The first 100
					// are serialized and their flag is set to 0 at once.
					if ((setting.getExchangeMode() == DataExchangeMode.EXPORTONLY || setting.getExchangeMode() == DataExchangeMode.EXPORTIMPORT) && setting.isChangedLocally()) {
						if (countRows < 100) {
							setting.setChangedLocally(0);
							JSONObject currentRowJson = new JSONObject();
							currentRowJson.putOpt("AppUUID", Setting.APP_UUID.getValue());
							currentRowJson.putOpt("Name", setting.getName());
							switch (setting.getValueType()) {
							case STRING:
								currentRowJson.putOpt("Value", setting.getValue());
								break;
							case BOOL:
								// Booleans go out as the strings "-1" or "0". The other types are
								// sent as their string forms too.
								currentRowJson.putOpt("Value", (setting.getBoolean()) ? "-1" : "0");
								break;
							case INT:
								currentRowJson.putOpt("Value", Integer.toString(setting.getIntValue()));
								break;
							case LONG:
								currentRowJson.putOpt("Value", Long.toString(setting.getLong()));
								break;
							case DOUBLE:
								currentRowJson.putOpt("Value", Double.toString(setting.getDoubleValue()));
								break;
							case DATETIME:
								// DATETIME values use the database millisecond format, while
								// ChangedDateTimeUTC below uses formatUtcDateTime.
								currentRowJson.putOpt("Value", setting.getDateTimeValue().toString(DbOpenHelper.DATE_TIME_MILLIS_FORMAT));
								break;
							default:
								AppLog.warnTagged("Speedy", "ServiceSyncSettings: BasicSetting " + setting.name() + " has unknown type " + setting.getValueType().name());
								currentRowJson.putOpt("Value", "");
								break;
							}
							currentRowJson.putOpt("ChangedDateTimeUTC", Utility.formatUtcDateTime(setting.getChangedDateTime()));
							clientData.put(currentRowJson);
							countRows++;
						} else {
							// Past 100, the loop stops at once unless determineRemaining is set,
							// in which case it keeps counting. For example, 130 pending settings
							// give 100 sent and a remaining count of 30.
							if (determineRemaining == false) {
								break;
							}
							remaining++;
						}
					}
				}
			}

			// create request
			JSONObject requestRoot = new JSONObject();

			if (clientData.length() > 0) {
				requestRoot.put("clientData", clientData);
			}
			if (isSendEnabled()) {
				requestRoot.put("serverData", true);
				requestRoot.put("selectLimit", 100);
				if (determineRemaining) {
					requestRoot.put("determineRemaining", true);
				}
			}
			return requestRoot;
		} catch (Exception ex) {
			AppLog.errorTagged("Speedy", "Service Sync Settings: exception " + ex.getClass().toString() + ". " + ex.getMessage());
			return null;
		}

	}

}
