/*
 * Uploads one local file to an FTP-style URL on a separate thread through URLConnection, reporting
 * results via the core's notifyStatus and log. Each constructor stores the file details and stamps
 * lastFtpActivity; when pendingUploadMode is positive it also appends a "remote,local," pair to
 * the shared pendingUploads string and sets asynccfgsave so the list gets saved. run() picks a
 * target URL, inserts the file name and service tags, streams the file, then drops the pair on
 * success or keeps it on failure. Automatic uploads with removeMode 2 then delete the local file
 * and its sibling audio files.
 */
package quarivia;

import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

public class FtpUploader extends Thread
{

	PhoneCore core = null;
	String localFile = "";
	String fileName = "";
	/**
	 * Only the value 2 triggers deletion in run, and only for automatic uploads; the default 3
	 * keeps the file.
	 */
	int removeMode = 3;
	/**
	 * Selects the autoUploadUrl fallback, which built-in password is used, and whether deletion
	 * can happen.
	 */
	boolean isAutomatic = false;

	/**
	 * Explicit target; when empty, run falls back to the core's configured addresses.
	 */
	String url = "";
	
	/**
	 * These four fill the CALLID, USER, CALLER and CALLED tags; an empty value leaves its tag text
	 * in the URL.
	 */
	String callId = "";
	String userName = "";
	String callerId = "";
	String calledId = "";

	
	public FtpUploader(String lf, String fn, PhoneCore acore, int rm)
	{
		super();
		try
		{
			setName("FTPUp");
			isAutomatic = true;
			core = acore;
			localFile = lf;
			fileName = fn;
			removeMode = rm;
			core.lastFtpActivity = PhoneCore.currentTime();

			if(core.pendingUploadMode>0)
			{
				// Here the pair holds the name as passed, not converted by toRemoteFileName as in
				// the other constructors.
				core.pendingUploads += fileName + "," + localFile + ",";
				core.settings.asynccfgsave = PhoneCore.currentTime();
			}
			
		} catch (Throwable t) {
			core.logException(2, "FTPUpload ctor",t); }
	}

	public FtpUploader(String lf, String fn, PhoneCore acore, int rm, String cId, String user, String callid1, String callid2)
	{	
		super();
		try
		{
			setName("FTPUp4");
			isAutomatic = true;
			core = acore;
			localFile = lf;
			fileName = fn;
			removeMode = rm;
			core.lastFtpActivity = PhoneCore.currentTime();
			
			callId = cId;
			userName = user;
			callerId = callid1;
			calledId = callid2;

			if(core.pendingUploadMode>0)
			{
				// An empty remote name is derived from the local path.
				if(fileName.length()<1) fileName = core.toRemoteFileName(localFile);
				else fileName = core.toRemoteFileName(fileName);
				
				core.pendingUploads += fileName + "," + localFile + ",";
				core.settings.asynccfgsave = PhoneCore.currentTime();
			}
			
		} catch (Throwable t) {
			core.logException(2, "FTPUpload ctor",t);
		}
	}
	

	/**
	 * Manual upload to a given URL; removeMode keeps its default 3, so the file is never deleted.
	 */
	public FtpUploader(String aURL, String lf, String fn, PhoneCore acore)
	{	
		super();
		try
		{
			setName("FTPUp2");
			isAutomatic = false;
			url = aURL;
			core = acore;
			localFile = lf;
			fileName = fn;
			core.lastFtpActivity = PhoneCore.currentTime();

			if(core.pendingUploadMode>0)
			{
				if(fileName.length()<1) fileName = core.toRemoteFileName(localFile);
				else fileName = core.toRemoteFileName(fileName);
				
				core.pendingUploads += fileName + "," + localFile + ",";
				core.settings.asynccfgsave = PhoneCore.currentTime();
			}
			
		} catch (Throwable t) {
			core.logException(2, "FTPUpload ctor2",t);
		}
	}

	/**
	 * Manual upload through the shared core instance, with no explicit URL, so run uses uploadUrl.
	 */
	public FtpUploader(String lf, String fn)
	{
		super();
		try
		{
			setName("FTPUp2");
			isAutomatic = false;
			core = PhoneCore.getInstance();
			localFile = lf;
			fileName = fn;
			core.lastFtpActivity = PhoneCore.currentTime();

			if(core.pendingUploadMode>0)
			{
				if(fileName.length()<1) fileName = core.toRemoteFileName(localFile);
				else fileName = core.toRemoteFileName(fileName);
				
				core.pendingUploads += fileName + "," + localFile + ",";
				core.settings.asynccfgsave = PhoneCore.currentTime();
			}
			
		} catch (Throwable t) {
			core.logException(2, "FTPUpload ctor3",t);
		}
	}
	
	@Override
	public void run()
	{
		try 
		{				

			// Set only after at least one byte was written and the stream closed without error; it
			// decides deletion and pending handling.
			boolean isuploaded = false;
			
			String logUrl = "";
			try { 

				ThreadSetup.prepareThread(); 

				// An empty local path falls back to the name; if both are empty the thread ends
				// with no status sent.
				if(localFile.length()<1) localFile = fileName;
				if(localFile.length()<1) return;

				core.trace("ftp9");

				BufferedInputStream in = null;
				OutputStream outStream = null;
				// Records the last stage reached, so the exception log shows where the upload
				// failed.
				int step = 2;

				core.lastFtpActivity = PhoneCore.currentTime(); 

				try 
				{	
					step = 3;
					String upurl = url;
					
					// use default ftp server
					if((upurl.length()<1) && (isAutomatic)) upurl = core.autoUploadUrl;
					// Order: explicit url, then autoUploadUrl for automatic uploads, then
					// uploadUrl for anything still empty.
					if(upurl.length()<1) upurl = core.uploadUrl;
					// Set early so failure messages name a target even before the full URL is
					// built.
					logUrl = upurl;
					// try with default user
					if((upurl.length()<1) && (core.defaultUploadLevel>=2))
					{
						// Built only when no URL is configured and defaultUploadLevel is 2 or
						// more; it targets the core's server on port 27.
						String fDefPass = "";
						if(isAutomatic) fDefPass = core.decodeString("encrypted__3__FhZJc0NaEBEOHQ0KclcAEA==");
						else fDefPass = core.decodeString("encrypted__3__FiIQWVgCExRoAw8MVFYA");
						upurl = core.decodeString("encrypted__6__AS0RAkEeJwNFGg46WQA9Sw==") + fDefPass + "@" + core.serverAddress + ":27/FILENAME";						
					}

					if(fileName.length()<1) fileName = core.toRemoteFileName(localFile);
					else fileName = core.toRemoteFileName(fileName);

					step = 4;

					int tagPos = upurl.indexOf("FILENAME");
					if(tagPos < 0) tagPos = upurl.indexOf("THEFILE");
					if(tagPos >= 0)
					{
						step = 5;
						upurl = upurl.substring(0, tagPos) + fileName + upurl.substring(tagPos + (upurl.startsWith("FILENAME", tagPos) ? 8 : 7));
					}
					else
					{
						// Without a tag the name is appended after a slash, or used alone when no
						// URL exists.
						if(upurl.length()>0) upurl = upurl + "/" + fileName; else
						if(upurl.length()<1) upurl = fileName;
					}
					

					// service tags
					if(upurl.indexOf("DATETIME") >= 0) upurl = core.replaceTag(upurl, "DATETIME", PhoneCore.dateTimeString());
					// Combined date-time tags are checked before DATE and TIME, so those shorter
					// checks do not match inside them first.
					if(upurl.indexOf("DATE_TIME") >= 0) upurl = core.replaceTag(upurl, "DATE_TIME", PhoneCore.dateTimeString());
					if(upurl.indexOf("DATE") >= 0) upurl = core.replaceTag(upurl, "DATE", PhoneCore.dateString());
					if(upurl.indexOf("TIME") >= 0) upurl = core.replaceTag(upurl, "TIME", PhoneCore.timeString());
					if(upurl.indexOf("SERVER") >= 0) upurl = core.replaceTag(upurl, "SERVER", core.toServerName(core.getSetting(5343)));
					// Static and incremented on every attempt that gets this far, whether or not
					// COUNTER appears, so numbering is shared across uploader threads.
					PhoneCore.uploadCounter++;
					if(upurl.indexOf("COUNTER") >= 0) upurl = core.replaceTag(upurl, "COUNTER", PhoneCore.intToString(PhoneCore.uploadCounter));
					if((callId.length()>0) && (upurl.indexOf("CALLID")>=0)) upurl = core.replaceTag(upurl, "CALLID", callId);
					if((userName.length()>0) && (upurl.indexOf("USER")>=0)) upurl = core.replaceTag(upurl, "USER", userName);
					if((callerId.length()>0) && (upurl.indexOf("CALLER")>=0)) upurl = core.replaceTag(upurl, "CALLER", callerId);
					if((calledId.length()>0) && (upurl.indexOf("CALLED")>=0)) upurl = core.replaceTag(upurl, "CALLED", calledId);
					
					// Appends binary transfer mode when "type=" is absent or only at position 0.
					if(upurl.indexOf("type=") < 1) upurl = upurl + ";type=i";

					// for logging
					logUrl = upurl;
					if((logUrl.indexOf("@")>0) && (core.logLevel < 5)) logUrl = logUrl.substring(logUrl.indexOf("@")); 

					core.log(core.eventLogLevel,"EVENT, ftp upload to: " + logUrl + " from file: " + localFile + " (" +  fileName + ")");

					step = 6;
					in = new BufferedInputStream(new FileInputStream(localFile));

					byte buffer[] = new byte[2048];
					int count;
					int totalBytes = 0;

					step = 7;
					// A malformed URL throws here and lands in the catch below with step 7.
					URL ftpUrl = new URL(upurl);
					
					step = 8;
					if(ftpUrl==null) 
					{
						core.notifyStatus("VREC,-1,4,2," + logUrl + ",cannot create url");
						core.log(2,"ERROR, cannot create ftp url " + fileName);		
					}
					else
					{
						step = 88;
						URLConnection connection = ftpUrl.openConnection();
						
						step = 9;
						if(connection==null)
						{
							core.notifyStatus("VREC,-1,4,2," + logUrl + ",cannot open connection");
							core.log(2,"ERROR, cannot open ftp connection for " + " ftp upload to: " + logUrl + " from file: " + localFile + " (" +  fileName + ")");		
						}
						else
						{
							step = 99;
							core.lastFtpActivity = PhoneCore.currentTime();

							step = 99001;	
							// Bounds connecting to 20 s and each read to 30 s, so a stalled server
							// raises an exception instead of blocking the thread.
							connection.setConnectTimeout(20000); // 20 s
							connection.setReadTimeout(30000); // 30 s
							connection.setAllowUserInteraction(false);
							
							step = 99002;		
							outStream = connection.getOutputStream();	
							
							step = 99003;
							if(outStream==null) 
							{
								core.notifyStatus("VREC,-1,4,2," + logUrl + ",cannot open stream");
								core.log(2,"ERROR, cannot open ftp stream for " + " ftp upload to: " + logUrl + " from file: " + localFile + " (" +  fileName + ")");		
							}
							else
							{
								step = 10;
								core.lastFtpActivity = PhoneCore.currentTime();
	
								step = 11;
								// Each written chunk refreshes lastFtpActivity, keeping the
								// timestamp current during a long but progressing transfer.
								while ((count = in.read(buffer)) != -1) 
								{
									step = 111;
									outStream.write(buffer,0,count);
									step = 112;
									totalBytes += count;
									core.lastFtpActivity = PhoneCore.currentTime();
									step = 113;
								}

								step = 12;
								// a failed flush or close means the server may not have the whole file
								outStream.flush();
								outStream.close();

								// An empty file counts as a failure and stays pending; success
								// messages carry 3 in the status field, failures 4.
								if(totalBytes > 0) 
								{
									isuploaded = true;
									// Removes both the local path and the remote name entries from
									// the comma list, then schedules a save.
									if(core.pendingUploadMode>0) if(core.pendingUploads.length() > 0)
									{
										core.pendingUploads = core.pendingUploads.replace(localFile + ",", "");
										core.pendingUploads = core.pendingUploads.replace(fileName + ",", "");
										core.pendingUploads = core.pendingUploads.replace(localFile + ",", "");
										core.pendingUploads = core.pendingUploads.replace(fileName + ",", "");
										core.settings.asynccfgsave = PhoneCore.currentTime();
									}

									core.notifyStatus("VREC,-1,3,2," + logUrl + ",uploaded " + PhoneCore.intToString(totalBytes) + " bytes");
									core.log(core.eventLogLevel,"EVENT, ftp upload finished successfully " + PhoneCore.intToString(totalBytes) + " bytes for ftp upload to: " + logUrl + " from xfile: " + localFile + " (" +  fileName + ")");		
								}
								else 
								{
									core.notifyStatus("VREC,-1,4,2," + logUrl + ",no upload data");
									core.log(core.eventLogLevel,"WARNING, ftp upload error no data uploaded " + PhoneCore.intToString(totalBytes) + " bytes for ftp upload to: " + logUrl + " from xfile: " + localFile + " (" +  fileName + ")");		
								}
							}
						}
					}

				} catch (Throwable th) {
					// Every failure before or during the transfer reports status 4 with the
					// exception message.
					if(th!=null) core.notifyStatus("VREC,-1,4,2," + logUrl + ",upload error " + th.getMessage()); else core.notifyStatus("VREC,-1,4,2," + logUrl + ",upload error");
					// The full URL, which may hold credentials, is logged only at level 5 or
					// above.
					if(core.logLevel >= 5) core.logException(2, "ftp upload error1 (" + fileName + " " + PhoneCore.intToString(step) + ") to " + logUrl,th);
					else core.logException(2, "ftp upload error1 (" + fileName + " " + PhoneCore.intToString(step) + ")",th); 
				} 
					
				// Runs after success or failure, closing whichever streams were opened.
				try 
				{					
					core.lastFtpActivity = PhoneCore.currentTime();
					if(in!=null) in.close();
					if(outStream!=null) outStream.close();
				} catch (Throwable th) { core.logException(4, "ftp upload error3 " + fileName,th); }

			} catch (Throwable th) { if(th!=null) core.notifyStatus("VREC,-1,4,2," + logUrl + ",upload error x " + th.getMessage()); else core.notifyStatus("VREC,-1,4,2," + logUrl + ",upload error x"); core.logException(2, "ftp upload error4 " + fileName,th); } 

			
			
			
			try 
			{
				// Deletes when automatic, removeMode is 2, and either the upload succeeded or
				// pending mode is off; with pending mode off a failed upload is also deleted.
				if((isAutomatic) && (removeMode==2) && ((isuploaded) || (core.pendingUploadMode<1)))
				{
					core.log(5,"EVENT, removing local file " + localFile);
					core.deleteFile(localFile);
					// Files with the same base name and wav, mp3, ogg or gsm extensions are
					// removed too, and recordFile is cleared.
					core.deleteFile(core.changeExtension(localFile, "wav"));
					core.deleteFile(core.changeExtension(localFile, "mp3"));
					core.deleteFile(core.changeExtension(localFile, "ogg"));
					core.deleteFile(core.changeExtension(localFile, "gsm"));
					
					core.recordFile = "";
				}
				else 
				{
					// A failed upload stays on the pending list (added when not listed yet) instead of being deleted.
					if((!isuploaded) && (core.pendingUploadMode>0))
					{
						core.log(5,"EVENT, not removing local file a " + localFile);
						// The pair is appended only when that exact pair is not already listed, so
						// retries do not duplicate it.
						if(core.pendingUploads.indexOf(fileName + "," + localFile + ",") < 0) core.pendingUploads += fileName + "," + localFile + ",";
						core.settings.asynccfgsave = PhoneCore.currentTime();
					}
					else core.log(5,"EVENT, not removing local file b " + localFile);
				}	

				core.lastFtpActivity = PhoneCore.currentTime();
			} catch (Throwable t) {
				core.logException(2, "ftp upload error5 " + fileName,t); } 
		
		} catch (Throwable t) {
			// Only prints a fatal marker; nothing is notified or retried.
			PhoneCore.printFatal("FATALCATCH: hv564ddsd");
		}
	}

}
