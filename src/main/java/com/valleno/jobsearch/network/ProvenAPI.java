/*
 * Wraps each server call of the job-search app in its own background task. Each request method
 * builds an HTTP POST to an endpoint under Constants.getApiUrl() (or the website login URL),
 * stamps it through setPostHeaders with identity headers and Basic credentials read from the
 * shared MobileUser.user, and runs it off the main thread. Each task produces a String array whose
 * first slot is "true" or "false" and whose later slots hold the payload or a message. All tasks
 * except notifyUserByEmail hand that array to an OnTaskCompleted callback on the main thread. The
 * checked network, protocol and JSON exceptions each task can hit are turned into "false" results.
 * login and createAccount also update the MobileUser state that setPostHeaders reads.
 */
package com.valleno.jobsearch.network;

import android.os.AsyncTask;
import android.util.Log;

import com.valleno.jobsearch.models.SearchQuery;
import com.valleno.jobsearch.util.Base64;
import com.valleno.jobsearch.util.Constants;
import com.valleno.jobsearch.util.MobileUser;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.protocol.HTTP;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holder of static request methods with no fields of its own. Each request method creates a new
 * AsyncTask and a new DefaultHttpClient per call, so the only state that lasts between calls is
 * what gets written into MobileUser.
 */
public class ProvenAPI {

	/**
	 * Adds the identity and auth headers that every request here carries. It reads MobileUser.user
	 * at call time, so that object must already be set, and non-null, before any request runs. It
	 * only adds headers and never touches the entity, so it can be called before or after
	 * setEntity with the same effect.
	 */
	public static void setPostHeaders(HttpPost httppost){
		// The mobile user id and the platform tag are sent on every request, including ones such
		// as resetPassword that carry their own email in the body.
		httppost.addHeader("ProvenMobileID",""+MobileUser.user.getMobileUserId());
		httppost.addHeader("mobile_user_type","android");
		
		// Both Facebook headers are added only for a positive Facebook id; with 0 or a negative id
		// neither appears.
		if(MobileUser.user.getFacebookUserId() > 0){
			httppost.addHeader("FBUserID",""+MobileUser.user.getFacebookUserId());
			httppost.addHeader("FBAccessToken",MobileUser.user.getFacebookAccessToken());
		}	
		String credentials = MobileUser.user.getEmail()+":"+MobileUser.user.getPassword();
		try {
			// If encoding throws, the exception is only printed and the request goes out without
			// an Authorization header; the caller is not told.
			httppost.addHeader("Authorization", "Basic "+Base64.encodeBytes(credentials.getBytes(),0));
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Asks the server to email a result summary for a saved search. This task defines no
	 * onPostExecute and takes no callback, so the String array it returns is discarded. query must
	 * be non-null, because its fields are read in the background and only the listed exceptions
	 * are caught there.
	 */
	@SuppressWarnings({ "rawtypes", "unchecked" })
	public static void notifyUserByEmail(final String email,final int resultCount,final SearchQuery query,final String category){
        new AsyncTask(){
            @Override
            protected Object doInBackground(Object... params) {
                HttpClient httpclient = new DefaultHttpClient();
                HttpPost httppost = new HttpPost(Constants.getApiUrl()+"notifyUserByEmail");
                try {
                    setPostHeaders(httppost);
                    
                	// The 2 is only an initial capacity; the list grows to hold all six fields.
                	List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
                	nameValuePairs.add(new BasicNameValuePair("email", email));
                	nameValuePairs.add(new BasicNameValuePair("resultCount", ""+resultCount));
                	nameValuePairs.add(new BasicNameValuePair("locationName", query.getLocationName()));
                	nameValuePairs.add(new BasicNameValuePair("keywords", query.getKeywords()));
                	nameValuePairs.add(new BasicNameValuePair("category", category));
                	nameValuePairs.add(new BasicNameValuePair("queryId", ""+query.getId()));
                	// Encodes the pairs as an application/x-www-form-urlencoded body.
                	httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
                	
                    HttpResponse response = httpclient.execute(httppost);
                    // Only status 200 counts as success here; the body is neither read nor checked
                    // for a result field.
                    if(response.getStatusLine().getStatusCode()==HttpURLConnection.HTTP_OK){
                    	return new String[]{"true"};
                    }
                } catch (ClientProtocolException e) {
                	return new String[] { "false", e.getMessage() };
                } catch (IOException e) {
                	return new String[] { "false", e.getMessage() };
                } catch (OutOfMemoryError e){
                	return new String[] { "false", e.getMessage() };
                }
                // Reached when the server answers with any status other than 200.
                return new String[] { "false", "Unable to download resume" };
            }
        }.execute();
	} 
	
	/**
	 * Fetches parse keys from the server and passes either ["true", keys] or ["false", message] to
	 * taskComplete on the main thread. keys is the raw string from the JSON "keys" field, handed
	 * on unparsed.
	 */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	public static void getCraigslistParseKeys(final OnTaskCompleted taskComplete){
        new AsyncTask(){
        	// The callback travels in through execute(taskComplete) and params[0] rather than
        	// through the captured parameter. It is stored here so that onPostExecute, which runs
        	// on the main thread after doInBackground, can reach it.
        	private OnTaskCompleted taskCompleted;
       
            @Override       
            protected void onPostExecute(Object object) {
                // The cast holds because every path of doInBackground returns a String[].
                String[] result = (String[]) object;
                taskCompleted.onTaskCompleted(result);
            }

            @Override
            protected Object doInBackground(Object... params) {
            	
            	taskCompleted = (OnTaskCompleted) params[0];
            	
                HttpClient httpclient = new DefaultHttpClient();
                HttpPost httppost = new HttpPost(Constants.getApiUrl()+"craigslistParseKeys");
                try {                                       
                    setPostHeaders(httppost);
                                        
                    HttpResponse response = httpclient.execute(httppost);
                    if(response.getStatusLine().getStatusCode()==HttpURLConnection.HTTP_OK){
                        // ISO-8859-1 is only the fallback charset, used when the response declares
                        // none.
                        String responseText = EntityUtils.toString(response.getEntity(),HTTP.ISO_8859_1);
                        JSONObject json = new JSONObject(responseText);
                        // getString throws JSONException when "result" or "keys" is missing, and
                        // that exception lands in the catch below rather than in the false branch.
                        // For example, {"result":"error"} yields the fixed text below, while {}
                        // yields the exception's message.
                        if(json.getString("result").equals("success")){
                            return new String[] { "true",json.getString("keys") };
                        }
                        // A parsed reply whose result is not "success" gets this fixed text; no
                        // server message is read.
                        return new String[] { "false", "Unable to retrieve parse keys." };
                    } 
                } catch (ClientProtocolException e) {
                	return new String[] { "false", e.getMessage() };
                } catch (IOException e) {
                	return new String[] { "false", e.getMessage() };
                } catch (JSONException e) {
                	return new String[] { "false", e.getMessage() };
                }
                // Reached only for a non-200 status, since every 200 path returns above.
                return new String[] { "false", "Unable to download resume" };
            }
        }.execute(taskComplete);
	} 
	
	/**
	 * Loads featured jobs and passes the whole response body, unparsed, as the second slot of
	 * ["true", body]; the callback must parse it. Protocol and I/O failures are logged under a
	 * fixed tag before being returned.
	 */
	@SuppressWarnings({ "rawtypes", "unchecked" })
	public static void getFeaturedJobs(final OnTaskCompleted taskComplete){
        new AsyncTask(){
        	private OnTaskCompleted taskCompleted;
       
            @Override       
            protected void onPostExecute(Object object) {
                String[] result = (String[]) object;
                taskCompleted.onTaskCompleted(result);
            }

            @Override
            protected Object doInBackground(Object... params) {
            	
            	taskCompleted = (OnTaskCompleted) params[0];
            	
                HttpClient httpclient = new DefaultHttpClient();
                HttpPost httppost = new HttpPost(Constants.getApiUrl()+"getFeaturedJobs");
                try {                                       
                    setPostHeaders(httppost);
                                        
                    HttpResponse response = httpclient.execute(httppost);
                    if(response.getStatusLine().getStatusCode()==HttpURLConnection.HTTP_OK){
                        String responseText = EntityUtils.toString(response.getEntity(),HTTP.ISO_8859_1);
                        return new String[] { "true", responseText };
                    }
                } catch (ClientProtocolException e) {
                	Log.e("ImportResumeActivity",e.getMessage());
                	return new String[] { "false", e.getMessage() };
                } catch (IOException e) {
                	Log.e("ImportResumeActivity",e.getMessage());
                	return new String[] { "false", e.getMessage() };
                }
                return new String[] { "false", "Unable to download resume" };
            }
        }.execute(taskComplete);
	}
	
	/**
	 * Redeems a resume code. It posts the code and, on 200, returns ["true", body, fileName, url,
	 * fileType], where the last three come from response headers. A 200 reply without a quoted
	 * file name in Content-disposition is reported as a failure.
	 */
	@SuppressWarnings({ "rawtypes", "unchecked" })
	public static void downloadResumeFromCode(final String code,final OnTaskCompleted taskComplete){
        new AsyncTask(){
        	private OnTaskCompleted taskCompleted;
       
            @Override       
            protected void onPostExecute(Object object) {
                String[] result = (String[]) object;
                taskCompleted.onTaskCompleted(result);
            }

            @Override
            protected Object doInBackground(Object... params) {
            	
            	taskCompleted = (OnTaskCompleted) params[0];
            	
                HttpClient httpclient = new DefaultHttpClient();
                HttpPost httppost = new HttpPost(Constants.getApiUrl()+"downloadResumeFromCode");
                try {                        
                    
            		setPostHeaders(httppost);
                    
                	List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
                	nameValuePairs.add(new BasicNameValuePair("code", code));
            		httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
            		
                    HttpResponse response = httpclient.execute(httppost);
                    if(response.getStatusLine().getStatusCode()==HttpURLConnection.HTTP_OK){
                        // The whole resume is read into one String in memory; an OutOfMemoryError
                        // raised while doing so is caught below and reported as a failure.
                        String responseText = EntityUtils.toString(response.getEntity(),HTTP.ISO_8859_1);
                    	
            			// Header.toString() yields "Name: value", so the value is taken from after
            			// the first colon and trimmed. A colon inside the value survives:
            			// "Content-URL: a:b" becomes "a:b". If the header is missing, url stays
            			// empty.
            			String url = response.getFirstHeader("Content-URL") == null ? "" : response.getFirstHeader("Content-URL").toString();
            			if(url.length() > 0){
            				url = url.substring(url.indexOf(":")+1).trim();
    	       		    }
            			
            			// Uses the same name-stripping as the URL, so "Content-Type:
            			// application/pdf" becomes "application/pdf". getFirstHeader matches
            			// header names regardless of case, which is why "Content-type" finds a
            			// "Content-Type" header.
            			String fileType = response.getFirstHeader("Content-type") == null ? "" : response.getFirstHeader("Content-type").toString();
            			if(fileType.length() > 0){
            				fileType = fileType.substring(fileType.indexOf(":")+1).trim();
    	       		    }
            			
            			// the file name is the quoted part of the Content-disposition header
            			String contentDisposition = response.getFirstHeader("Content-disposition") == null ? "" : response.getFirstHeader("Content-disposition").toString();
					  	// start and end are the first and last double quotes. With
					  	// Content-disposition: attachment; filename="cv.pdf" the text between them
					  	// is cv.pdf. A missing header gives "", so both indexes are -1.
					  	int start = contentDisposition.indexOf("\"");
					  	int end = contentDisposition.lastIndexOf("\"");
					  	String fileName = "";
					  	// Both indexes must be positive, so a header with no quote at all fails
					  	// the test and the code falls through to the failure result. With a single
					  	// quote, start equals end, so fileName is empty and success is still
					  	// returned.
					  	if(start > 0 && end > 0){
					  		fileName = contentDisposition.substring(start+1,end);	
					  		 return new String[] { "true", responseText, fileName,url,fileType };
					  	}
                    }
                } catch (ClientProtocolException e) {
                	Log.e("ImportResumeActivity",e.getMessage());
                	return new String[] { "false", e.getMessage() };
                } catch (IOException e) {
                	Log.e("ImportResumeActivity",e.getMessage());
                	return new String[] { "false", e.getMessage() };
                } catch (OutOfMemoryError e){
                	// An OutOfMemoryError's getMessage() may return null, in which case the second
                	// slot of the result is null.
                	return new String[] { "false", e.getMessage() };
                }
                // Reached for a non-200 status, or for a 200 reply whose Content-disposition has
                // no quote.
                return new String[] { "false", "Unable to download resume" };
            }
        }.execute(taskComplete);
	}
	/**
	 * Posts to createAccount with no form body, only the headers from setPostHeaders. If that
	 * reports success, it posts to login with the same client and returns ["true", user], with the
	 * user JSON as a string. A failed login step ends in the generic failure array, not a server
	 * message.
	 */
	@SuppressWarnings({ "rawtypes", "unchecked" })
	public static void createAccountFromFB(final OnTaskCompleted taskComplete){
        new AsyncTask(){
        	private OnTaskCompleted taskCompleted;
       
            @Override       
            protected void onPostExecute(Object object) {
                String[] result = (String[]) object;
                taskCompleted.onTaskCompleted(result);
            }

            @Override
            protected Object doInBackground(Object... params) {
            	
            	taskCompleted = (OnTaskCompleted) params[0];
            	
                HttpClient httpclient = new DefaultHttpClient();
                HttpPost httppost = new HttpPost(Constants.getApiUrl()+"createAccount");
                try {                                       
                    setPostHeaders(httppost);
                                        
                    HttpResponse response = httpclient.execute(httppost);
                    if(response.getStatusLine().getStatusCode()==HttpURLConnection.HTTP_OK){
                        String responseText = EntityUtils.toString(response.getEntity(),HTTP.ISO_8859_1);
                        JSONObject json = new JSONObject(responseText);
                        // The first body has already been read in full by EntityUtils.toString,
                        // which releases the client's connection before the same client executes
                        // the login POST.
                        if(json.getString("result").equals("success")){
                        	
                        	// A new HttpPost is needed for the second endpoint, and setPostHeaders
                        	// must run again because headers belong to the request object, not to
                        	// the client.
                        	httppost = new HttpPost(Constants.getApiUrl()+"login");
                            setPostHeaders(httppost);
                                                
                            response = httpclient.execute(httppost);
                            if(response.getStatusLine().getStatusCode()==HttpURLConnection.HTTP_OK){
                           		responseText = EntityUtils.toString(response.getEntity(),HTTP.ISO_8859_1);
                                json = new JSONObject(responseText);
                                if(json.getString("result").equals("success")){
                                	return new String[] { "true", json.getString("user") };
                            	}
                        	} 
                            
                        } else {
                        	// Only a failed createAccount step reports the server's message; if
                        	// "message" is missing, the resulting JSONException gives the
                        	// connection-error text instead.
                        	return new String[] { "false", json.getString("message") };
                        }
                    } else {
                    	// A non-200 status and its body are printed to standard output, and the
                    	// method then returns the generic failure.
                    	System.out.println(response.getStatusLine().getStatusCode());
                    	System.out.println(EntityUtils.toString(response.getEntity(),HTTP.ISO_8859_1));
                    }
                } catch (ClientProtocolException e) {
                	return new String[] { "false", "Sorry, unable to connect to server." };
                } catch (IOException e) {
                	return new String[] { "false", "Sorry, unable to connect to server." };
                } catch (JSONException e) {
                	return new String[] { "false", "Sorry, unable to connect to server." };
                }
                return new String[] { "false", "Sorry, unable to update your password."  };
            }
        }.execute(taskComplete);
	}
	
	/**
	 * Sends the new password in the form body, while the Authorization header still carries the
	 * currently stored credentials. The result is ["true"] or ["false", message]. The new password
	 * is not written into MobileUser.user here.
	 */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	public static void updatePassword(final String password, final OnTaskCompleted taskComplete){
        new AsyncTask(){
        	private OnTaskCompleted taskCompleted;
       
            @Override       
            protected void onPostExecute(Object object) {
                String[] result = (String[]) object;
                taskCompleted.onTaskCompleted(result);
            }

            @Override
            protected Object doInBackground(Object... params) {
            	
            	taskCompleted = (OnTaskCompleted) params[0];
            	
                HttpClient httpclient = new DefaultHttpClient();
                HttpPost httppost = new HttpPost(Constants.getApiUrl()+"updatePassword");
                try {                                       
                	setPostHeaders(httppost);
            		
                	List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
                	nameValuePairs.add(new BasicNameValuePair("password", password));
            		httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
            		
                    HttpResponse response = httpclient.execute(httppost);
                    if(response.getStatusLine().getStatusCode()==HttpURLConnection.HTTP_OK){
                        String responseText = EntityUtils.toString(response.getEntity(),HTTP.ISO_8859_1);
                        JSONObject json = new JSONObject(responseText);
                        // A result other than "success" yields the server's message. A reply
                        // missing result or message throws JSONException, which is reported as the
                        // connection-error text.
                        if(json.getString("result").equals("success")){
                            return new String[] { "true"};
                        } else {
                        	return new String[] { "false", json.getString("message") };
                        }
                    } 
                } catch (ClientProtocolException e) {
                	return new String[] { "false", "Sorry, unable to connect to server." };
                } catch (IOException e) {
                	return new String[] { "false", "Sorry, unable to connect to server." };
                } catch (JSONException e) {
                	return new String[] { "false", "Sorry, unable to connect to server." };
                }
                return new String[] { "false", "Sorry, unable to update your password."  };
            }
        }.execute(taskComplete);
	}
	
	/**
	 * Posts a resume suggestion to the sendResumeSuggestion endpoint. The email comes from the
	 * caller, not from MobileUser, although the stored credentials still go in the headers.
	 */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	public static void sendSuggestion(final String email,final String suggestion,final OnTaskCompleted taskComplete){
        new AsyncTask(){
        	private OnTaskCompleted taskCompleted;
       
            @Override       
            protected void onPostExecute(Object object) {
                String[] result = (String[]) object;
                taskCompleted.onTaskCompleted(result);
            }

            @Override
            protected Object doInBackground(Object... params) {
            	
            	taskCompleted = (OnTaskCompleted) params[0];
            	
                HttpClient httpclient = new DefaultHttpClient();
                HttpPost httppost = new HttpPost(Constants.getApiUrl()+"sendResumeSuggestion");
                try {                                       
                	setPostHeaders(httppost);
            		
                	List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
                	nameValuePairs.add(new BasicNameValuePair("email", email));
                	nameValuePairs.add(new BasicNameValuePair("suggestion", suggestion));
                	// source is fixed to android in the body, alongside the mobile_user_type
                	// header.
                	nameValuePairs.add(new BasicNameValuePair("source", "android"));
            		httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
            		
                    HttpResponse response = httpclient.execute(httppost);
                    if(response.getStatusLine().getStatusCode()==HttpURLConnection.HTTP_OK){
                        String responseText = EntityUtils.toString(response.getEntity(),HTTP.ISO_8859_1);
                        JSONObject json = new JSONObject(responseText);
                        if(json.getString("result").equals("success")){
                            return new String[] { "true"};
                        } else {
                        	return new String[] { "false", json.getString("message") };
                        }
                    } 
                } catch (ClientProtocolException e) {
                	return new String[] { "false", "Sorry, unable to connect to server." };
                } catch (IOException e) {
                	return new String[] { "false", "Sorry, unable to connect to server." };
                } catch (JSONException e) {
                	return new String[] { "false", "Sorry, unable to connect to server." };
                }
                return new String[] { "false", "Sorry, unable to update your password."  };
            }
        }.execute(taskComplete);
	}
	
	/**
	 * Sends the new email as email and the names as first_name and last_name. MobileUser.user is
	 * not updated here, so after a success the stored email used in the Authorization header is
	 * still the previous one.
	 */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	public static void updateProfile(final String email,final String firstName,final String lastName,final OnTaskCompleted taskComplete){
        new AsyncTask(){
        	private OnTaskCompleted taskCompleted;
       
            @Override       
            protected void onPostExecute(Object object) {
                String[] result = (String[]) object;
                taskCompleted.onTaskCompleted(result);
            }

            @Override
            protected Object doInBackground(Object... params) {
            	
            	taskCompleted = (OnTaskCompleted) params[0];
            	
                HttpClient httpclient = new DefaultHttpClient();
                HttpPost httppost = new HttpPost(Constants.getApiUrl()+"updateProfile");
                try {                                       
                	setPostHeaders(httppost);
            		
                	List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
                	nameValuePairs.add(new BasicNameValuePair("email", email));
                	nameValuePairs.add(new BasicNameValuePair("first_name", firstName));
                	nameValuePairs.add(new BasicNameValuePair("last_name", lastName));
            		httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
            		
                    HttpResponse response = httpclient.execute(httppost);
                    if(response.getStatusLine().getStatusCode()==HttpURLConnection.HTTP_OK){
                        String responseText = EntityUtils.toString(response.getEntity(),HTTP.ISO_8859_1);
                        JSONObject json = new JSONObject(responseText);
                        if(json.getString("result").equals("success")){
                            return new String[] { "true"};
                        } else {
                        	return new String[] { "false", json.getString("message") };
                        }
                    } 
                } catch (ClientProtocolException e) {
                	return new String[] { "false", "Sorry, unable to connect to server." };
                } catch (IOException e) {
                	return new String[] { "false", "Sorry, unable to connect to server." };
                } catch (JSONException e) {
                	return new String[] { "false", "Sorry, unable to connect to server." };
                }
                return new String[] { "false", "Sorry, unable to update your profile."  };
            }
        }.execute(taskComplete);
	}
	
	/**
	 * Fetches the worker record. On success the second slot holds the "worker" field read with
	 * getString; any other parsed result passes on the server's "message".
	 */
	@SuppressWarnings({ "rawtypes", "unchecked" })
	public static void getWorker(final OnTaskCompleted taskComplete){
        new AsyncTask(){
        	private OnTaskCompleted taskCompleted;
       
            @Override       
            protected void onPostExecute(Object object) {
                String[] result = (String[]) object;
                taskCompleted.onTaskCompleted(result);
            }

            @Override
            protected Object doInBackground(Object... params) {
            	
            	taskCompleted = (OnTaskCompleted) params[0];
            	
                HttpClient httpclient = new DefaultHttpClient();
                HttpPost httppost = new HttpPost(Constants.getApiUrl()+"worker");
                try {                                       
                	setPostHeaders(httppost);
                                        
                    HttpResponse response = httpclient.execute(httppost);
                    if(response.getStatusLine().getStatusCode()==HttpURLConnection.HTTP_OK){
                        String responseText = EntityUtils.toString(response.getEntity(),HTTP.ISO_8859_1);
                        
                        JSONObject json = new JSONObject(responseText);
                        if(json.getString("result").equals("success")){
                            return new String[] { "true",json.getString("worker") };
                        }
                        return new String[] { "false", json.getString("message") };
                        
                    } 
                } catch (ClientProtocolException e) {
                	return new String[] { "false", "Sorry, unable to connect to server." };
                } catch (IOException e) {
                	return new String[] { "false", "Sorry, unable to connect to server." };
                } catch (JSONException e) {
                	return new String[] { "false", "Sorry, unable to connect to server." };
                }
                return new String[] { "false", "Sorry, unable to reset password." };
            }
        }.execute(taskComplete);
	} 
	
	
	/**
	 * Asks the server to reset the password for the given email, which goes in the form body; the
	 * stored identity and credentials headers are attached as with every other call.
	 */
	@SuppressWarnings({ "rawtypes", "unchecked" })
	public static void resetPassword(final String email,final OnTaskCompleted taskComplete){
        new AsyncTask(){
        	private OnTaskCompleted taskCompleted;
       
            @Override       
            protected void onPostExecute(Object object) {
                String[] result = (String[]) object;
                taskCompleted.onTaskCompleted(result);
            }

            @Override
            protected Object doInBackground(Object... params) {
            	
            	taskCompleted = (OnTaskCompleted) params[0];
            	
                HttpClient httpclient = new DefaultHttpClient();
                HttpPost httppost = new HttpPost(Constants.getApiUrl()+"resetPassword");
                try {                                       
                	
                	List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
                	nameValuePairs.add(new BasicNameValuePair("email", email));
            		httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
            		
                	// Runs after setEntity here, which changes nothing because setPostHeaders only
                	// adds headers.
                	setPostHeaders(httppost);
                                        
                    HttpResponse response = httpclient.execute(httppost);
                    if(response.getStatusLine().getStatusCode()==HttpURLConnection.HTTP_OK){
                        String responseText = EntityUtils.toString(response.getEntity(),HTTP.ISO_8859_1);
                        JSONObject json = new JSONObject(responseText);
                        if(json.getString("result").equals("success")){
                            return new String[] { "true"};
                        } else {
                        	return new String[] { "false", json.getString("message") };
                        }
                    } 
                } catch (ClientProtocolException e) {
                	return new String[] { "false", "Sorry, unable to connect to server." };
                } catch (IOException e) {
                	return new String[] { "false", "Sorry, unable to connect to server." };
                } catch (JSONException e) {
                	return new String[] { "false", "Sorry, unable to connect to server." };
                }
                return new String[] { "false", "Sorry, unable to reset password." };
            }
        }.execute(taskComplete);
	}
	/**
	 * Logs in at Constants.getWebsiteLoginUrl() rather than at the API, sending the credentials as
	 * the nested form fields data[User][identifier] and data[User][password]. It leaves MobileUser
	 * untouched. The reply must be JSON with a result field, or the connection-error text is
	 * returned.
	 */
	@SuppressWarnings({ "rawtypes", "unchecked" })
	public static void loginToWebsite(final String email,final String password,final OnTaskCompleted taskCompleted){
		new AsyncTask(){
			
			// This field shadows the method parameter of the same name, so inside the task
			// taskCompleted and this.taskCompleted both mean the field. It is filled from
			// params[0], which is that same parameter passed through execute.
			private OnTaskCompleted taskCompleted;
      
			@Override       
			protected void  onPostExecute(Object object){
				String[] result = (String[]) object;
				this.taskCompleted.onTaskCompleted(result);
			}
			@Override
			protected Object doInBackground(Object... params) {
				this.taskCompleted = (OnTaskCompleted) params[0];
		    	
			    HttpClient httpclient = new DefaultHttpClient();
			    HttpPost httppost = new HttpPost(Constants.getWebsiteLoginUrl());
			    
			    try {
			    	// The stored MobileUser credentials go in the Authorization header while the
			    	// ones passed in go in the body; the two pairs can differ.
			    	setPostHeaders(httppost);
			    	
			    	List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
			    	nameValuePairs.add(new BasicNameValuePair("data[User][identifier]", email));
			    	nameValuePairs.add(new BasicNameValuePair("data[User][password]", password));
			    	httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
			    	
			    	HttpResponse response = httpclient.execute(httppost);
			    	if(response.getStatusLine().getStatusCode()==HttpURLConnection.HTTP_OK) {
			    		String responseText = EntityUtils.toString(response.getEntity(), HTTP.ISO_8859_1);
			    		JSONObject json = new JSONObject(responseText);
			    		if(json.getString("result").equals("success")){
			    			return new String[]{"true"};
			    		} else {
			    			return new String[]{"false", json.getString("message")};
			    		}
			    	}
			    } catch(ClientProtocolException e) {
			    	return new String[] {"false", "Sorry, unable to connect to server."};
			    } catch (IOException e) {
			    	return new String[] {"false", "Sorry, unable to connect to server."};
			    } catch (JSONException e) {
			    	return new String[] {"false", "Sorry, unable to connect to server."};
			    }
			    // Any non-200 status is reported with this credentials hint.
			    return new String[] {"false","Please check that your email and password are correct."};
			}
			
		}.execute(taskCompleted);
	}
	
	/**
	 * Logs in with whatever credentials MobileUser.user holds: setPostHeaders supplies them and no
	 * body is sent. On success it returns ["true", user], with the user JSON as a string.
	 */
	@SuppressWarnings({ "rawtypes", "unchecked" })
	public static void login(final OnTaskCompleted taskCompleted){
        new AsyncTask(){
        	private OnTaskCompleted taskCompleted;
       
            @Override       
            protected void onPostExecute(Object object) {
                String[] result = (String[]) object;
                this.taskCompleted.onTaskCompleted(result);
            }

            @Override
            protected Object doInBackground(Object... params) {
            	this.taskCompleted = (OnTaskCompleted) params[0];
            	
                HttpClient httpclient = new DefaultHttpClient();
                HttpPost httppost = new HttpPost(Constants.getApiUrl()+"login");
                try {                                       
                    setPostHeaders(httppost);
                                        
                    HttpResponse response = httpclient.execute(httppost);
                    if(response.getStatusLine().getStatusCode()==HttpURLConnection.HTTP_OK){
                        String responseText = EntityUtils.toString(response.getEntity(),HTTP.ISO_8859_1);
                        JSONObject json = new JSONObject(responseText);
                        if(json.getString("result").equals("success")){
                            // The authenticated flag changes only on a parsed 200 reply: it
                            // becomes true on success, or false plus clear() otherwise. Network
                            // errors, JSON errors and non-200 statuses leave both the flag and the
                            // stored user as they were.
                            MobileUser.authenticated = true;
                            return new String[] { "true" ,json.getString("user")};
                        } else {
                            MobileUser.authenticated = false;
                            MobileUser.user.clear();
                            return new String[] { "false" ,json.getString("message")};
                        }
                    } 
                } catch (ClientProtocolException e) {
                	return new String[] { "false", "Sorry, unable to connect to server." };
                } catch (IOException e) {
                	return new String[] { "false", "Sorry, unable to connect to server." };
                } catch (JSONException e) {
                	return new String[] { "false", "Sorry, unable to connect to server." };
                }
                return new String[] { "false", "Please check that your email and password are correct." };
            }
        }.execute(taskCompleted);
	} 
	
	/**
	 * Registers the given email and password, sent in the form body; the headers still carry
	 * whatever credentials were stored before. Only after the server reports success are the email
	 * and password copied into MobileUser.user and authenticated set to true, so later requests
	 * authenticate as the new account.
	 */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	public static void createAccount(final String email,final String password, final OnTaskCompleted taskCompleted){
		new AsyncTask(){
			
			private OnTaskCompleted taskCompleted;
      
			@Override       
			protected void  onPostExecute(Object object){
				String[] result = (String[]) object;
				this.taskCompleted.onTaskCompleted(result);
			}
			@Override
			protected Object doInBackground(Object... params) {
				this.taskCompleted = (OnTaskCompleted) params[0];
		    	
			    HttpClient httpclient = new DefaultHttpClient();
			    HttpPost httppost = new HttpPost(Constants.getApiUrl()+"createAccount");
			    
			    try {
					setPostHeaders(httppost);
			    	
			    	List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
			    	nameValuePairs.add(new BasicNameValuePair("email", email));
			    	nameValuePairs.add(new BasicNameValuePair("password", password));
			    	httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
			    	
			    	HttpResponse response = httpclient.execute(httppost);
			    	if(response.getStatusLine().getStatusCode()==HttpURLConnection.HTTP_OK){
			    		String responseText = EntityUtils.toString(response.getEntity(), HTTP.ISO_8859_1);
			    		JSONObject json = new JSONObject(responseText);
			    		if(json.getString("result").equals("success")){
			    			MobileUser.user.setEmail(email);
			    			MobileUser.user.setPassword(password);
			    			MobileUser.authenticated = true;
			    			return new String[]{"true"};
			    		} else {
			    			return new String[]{"false", json.getString("message")};
			    		}
			    	}
			    } catch(ClientProtocolException e) {
			    	return new String[] {"false", "Sorry, unable to connect to server."};
			    } catch (IOException e) {
			    	return new String[] {"false", "Sorry, unable to connect to server."};
			    } catch (JSONException e) {
			    	return new String[] {"false", "Sorry, unable to connect to server."};
				} catch (Exception e) {
					return new String[] {"false", "Sorry, unable to connect to server."};
				}
			    // Reached for any non-200 status.
			    return new String[] {"false","Sorry, unable to create the user account."};
			}
			
		}.execute(taskCompleted);
	}
}
