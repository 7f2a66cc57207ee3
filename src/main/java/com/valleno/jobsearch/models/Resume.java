/*
 * Holds one stored resume's file names, ids and creation time, and turns downloaded contents into
 * files under a "resumes" folder in external storage. init needs filename (and optionally
 * fileType) set first. It writes the contents under a name that does not clash with an existing
 * file and stores the final name back into filename. It then calls createPlainTextResume, which
 * reads that file, posts it to the app's API for conversion and saves the returned text beside it.
 * The results of both steps are recorded in htmlFilename, createdDate and the static
 * MobileUser.hasResume flag.
 */
package com.valleno.jobsearch.models;

import android.os.Environment;
import android.webkit.MimeTypeMap;

import com.bugsense.trace.BugSenseHandler;
import com.valleno.jobsearch.util.Base64;
import com.valleno.jobsearch.util.CheckpointLogger;
import com.valleno.jobsearch.util.Constants;
import com.valleno.jobsearch.util.HelperFunctions;
import com.valleno.jobsearch.util.MobileUser;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;

public class Resume {

	private long id;
	private long provenResumeId;
	private String filename, originalFilename, htmlFilename, resumeUrl;
	/**
	 * uuid and fileType start as empty strings, so init's fileType.length() check works on a fresh
	 * object.
	 */
	private String uuid = "";
	private String fileType = "";
	private int resumeId;
	private Date createdDate;

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	public String getFilename() {
		return filename;
	}

	public void setFilename(String filename) {
		this.filename = filename;
	}

	public String getOriginalFilename() {
		return originalFilename;
	}

	public void setOriginalFilename(String originalFilename) {
		this.originalFilename = originalFilename;
	}

	public int getResumeId() {
		return resumeId;
	}

	public void setResumeId(int resumeId) {
		this.resumeId = resumeId;
	}

	public Date getCreatedDate() {
		return createdDate;
	}

	public void setCreatedDate(Date createdDate) {
		this.createdDate = createdDate;
	}

	public String getResumeUrl() {
		return resumeUrl;
	}

	public void setResumeUrl(String resumeUrl) {
		this.resumeUrl = resumeUrl;
	}

	public String getHtmlFilename() {
		return htmlFilename;
	}

	public void setHtmlFilename(String htmlFilename) {
		this.htmlFilename = htmlFilename;
	}

	public String getUuid() {
		return uuid;
	}

	public void setUuid(String uuid) {
		this.uuid = uuid;
	}

	/**
	 * Returns true only after the file is written and the plain-text step has run; any exception
	 * is printed, sent to BugSense and turns into false. Each char is encoded as one ISO-8859-1
	 * byte, so characters 0 to 255 map back to the same raw byte values.
	 */
	public boolean init(String fileContentsStr) {
		try {
			String fileName = this.filename;
			File baseDir = android.os.Environment.getExternalStorageDirectory();
			String path = baseDir.toString();

			String newName, newExt;
			File resumeDir = new File(path + "/resumes");
			resumeDir.mkdirs();
			newName = fileName;
			newExt = "";
			File file = new File(resumeDir, fileName);
			// Example: "cv.pdf" gives lastDot 2, newName "cv" and newExt ".pdf". A name starting
			// with a dot, such as ".profile", has lastDot 0 and keeps no extension.
			int lastDot = file.getName().lastIndexOf('.');
			if (lastDot > 0) {
				newName = newName.substring(0, lastDot);
				newExt = fileName.substring(lastDot);
			}

			// Only overwrite newExt if it's empty.  Otherwise,
			// trust the filename extension.
			if (newExt.length() == 0 && fileType.length() != 0) {
				// The MIME-derived extension only affects the numbered candidates built below. The
				// first candidate is still the bare filename.
				MimeTypeMap mime = MimeTypeMap.getSingleton();
				newExt = "." + mime.getExtensionFromMimeType(fileType);
			}
			// Append a counter until the name no longer clashes with an existing file
			int n = 1;
			// Example: if cv.pdf and cv-1.pdf exist, the loop tries cv-1.pdf, then cv-2.pdf, and
			// stops there with n equal to 3.
			while (file.exists()) {
				file = new File(resumeDir, newName + "-" + n + newExt);
				n += 1;
			}
			// The loop exits only on a path that did not exist when checked, so this branch is
			// normally taken.
			if (!file.exists()) {
				FileOutputStream fos = new FileOutputStream(file);
				fos.write(fileContentsStr.getBytes("ISO-8859-1"));
				fos.close();

				// Must run before createPlainTextResume, which locates the file to upload through
				// this.filename.
				filename = file.getName();
				htmlFilename = createPlainTextResume();
				MobileUser.hasResume = true;
				createdDate = new Date(System.currentTimeMillis());
				CheckpointLogger.getInstance().passCheckpoint("Downloaded Resume");
				return true;
			}
		} catch (FileNotFoundException e1) {
			e1.printStackTrace();
			BugSenseHandler.sendException(e1);
		} catch (IOException e) {
			e.printStackTrace();
			BugSenseHandler.sendException(e);
		} catch (Exception e) {
			e.printStackTrace();
			BugSenseHandler.sendException(e);
		}
		return false;
	}
	
	/**
	 * Reads the file named by filename, Base64-encodes it into the form field "file_contents" and
	 * posts it to the API's convertResumeToText endpoint. On status 200 with a non-empty body, it
	 * writes the body to newName.txt and returns that name. Any other outcome returns "".
	 * FileOutputStream replaces an existing file of that name.
	 */
	public String createPlainTextResume() {
		File baseDir = android.os.Environment.getExternalStorageDirectory();
		final String path = baseDir.toString();
		File resumeDir = new File(path + "/resumes");                
    resumeDir.mkdirs();
    File file = new File(resumeDir, filename);
    String fileName = file.getName();
    String newName = fileName;
    // Same base-name split as in init: "cv-2.pdf" becomes "cv-2", so the text is saved as
    // cv-2.txt.
    int lastDot = file.getName().lastIndexOf('.');
    if (lastDot > 0) {
            newName = fileName.substring(0, lastDot);
    }
		HttpClient httpclient = new DefaultHttpClient();
		HttpPost httpPost = new HttpPost(Constants.getApiUrl() + "convertResumeToText");
		String plainText=null;
		try {
	    byte[] fileData = HelperFunctions.readFileAsBytes(file);
	    List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);  
	    nameValuePairs.add(new BasicNameValuePair("file_contents", Base64.encodeBytes(fileData, 0)));
	    httpPost.setEntity(new UrlEncodedFormEntity(nameValuePairs)); 
	    HttpResponse response = httpclient.execute(httpPost);
	    if(response.getStatusLine().getStatusCode()==200)
        {
	      // Decoded as ISO-8859-1, the same charset used to write it back, so each char becomes
	      // one byte.
	      plainText = EntityUtils.toString(response.getEntity(), "ISO-8859-1");
	      if(plainText.length() > 0){
	      	file = new File(resumeDir, newName+".txt");
		      FileOutputStream fos = new FileOutputStream(file);
          fos.write(plainText.getBytes("ISO-8859-1"));
          fos.close();
          return file.getName();
	      }
        } 
		} catch (IOException e) {
			e.printStackTrace();
		}catch (OutOfMemoryError e) {
			e.printStackTrace();
		}
		return "";
	}

	public String getFileType() {
		return fileType;
	}

	public void setFileType(String fileType) {
		this.fileType = fileType;
	}

	public long getProvenResumeId() {
		return provenResumeId;
	}

	public void setProvenResumeId(long provenResumeId) {
		this.provenResumeId = provenResumeId;
	}
}
