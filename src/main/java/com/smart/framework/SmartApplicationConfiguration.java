/*
 * Declares the settings an application gives the framework: database schema, name and version,
 * crash-log file, push-messaging and social-service keys, fonts, feature switches and a
 * storage-path lookup.
 */
package com.smart.framework;

import android.content.Context;

public interface SmartApplicationConfiguration 
{
	boolean IsSharedPreferenceEnabled();
	
	String getDatabaseSQL();
	
	String getDatabaseName();		
	
	int getDatabaseVersion();
	
	String getCrashHandlerFileName();
	
	String getGCMVersion();
	
	String getGCMProjectId();
	
	String getGCMID();
	
	String  getSecurityKey() ;
	
	String  getDomain() ;
	
	boolean isCrashHandlerEnable() ;	
	
	boolean isDBEnable() ;	
	
	boolean isHttpAccessAllow() ;
	
	boolean isSharedPrefrenceEnable();
	
	boolean shouldStoreAppDataInExternalStorage();	
	
	boolean isDebugOn();
	
	int getDefaultImageResource();
	
	String getBoldFontName();
	
	String getFontName();
	
	String getAppName();
	
	String getFacebookAppID();
	
	String getMapAPIKey();

	String getTwitterConsumerKey();
	
	String getTwitterSecretKey();
	
	/**
	 * Takes a Context so an implementation can work out the path at runtime for each folder name.
	 */
	String getAppMetadataStoragePath(Context context, String folderName);
}
