/*
 * Holds the parameters of one job search and builds the request URL for one of three sources.
 * getSearchUrl picks the builder from queryType. The Craigslist builder turns the location URL,
 * category and paging into a path, while the other two encode keywords and location into API URLs.
 * The builders write normalized values back into the fields (sortBy, scope, jobType, siteType,
 * category, numOfResults), so calling getSearchUrl changes the object's state. The Beyond builder
 * rewrites SimplyHired-style filters into its own codes, so later SimplyHired calls on the same
 * object see the rewritten values.
 */
package com.valleno.jobsearch.models;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Date;

public class SearchQuery {

	private long id;
	private String keywords = "", category = "";
	private String locationName = "", locationUrl = "", subLocation = "";

	/**
	 * pageNum is zero-based. The API builders send pageNum+1, and Craigslist uses pageNum*100 as
	 * an offset. A neighborhood of 0 means none is added to the URL.
	 */
	private int neighborhood, pageNum = 0, radius = 25;

	private String scope = "", jobType = "", sortBy = "", siteType = "";
	/**
	 * 0 means unset. The SimplyHired builder stores 25 in its place, while the Beyond builder
	 * sends the value as is.
	 */
	private int numOfResults = 0;

	private Date createdDate;
	private long locationId;
	private int queryType;
	private boolean sendAlerts;

  /*
   * API Keys for Filters/Options
   * SimplyHired; sortBy; rd, dd
   * 							 * rd is default
   * SimplyHired; Search in; entire post, title only, company name only
   * SimplyHired; Job type; all jobs, full-time, part-time, telecommute, contract, internship, temporary, seasonal, permanent, volunteer
   * SimplyHired; Site type; all websites, job boards only, employer sites only
   * 
   * Beyond.com; sortBy; 0, 1
   * 							 * 0 is default
   * Beyond.com; Search in
   * 							 * 1 is default
   * Beyond.com; Job type
   * 							 * 173 is default
   */
	private String[] sortByKeys = { "rd", "dd" };
	/**
	 * These arrays hold the SimplyHired filter values. inArray checks fields against them, and
	 * getBeyondUrl uses a match as a sign that the fields hold SimplyHired values.
	 */
	private String[] scopeListKeys = { "entire post", "title only", "company name only" };
	private String[] jobTypeListKeys = { "all jobs", "full-time", "part-time", "telecommute", "contract", "internship", "temporary", "seasonal", "permanent", "volunteer" };
	private String[] siteTypeListKeys = { "all websites", "job boards only", "employer sites only" };
	
	/**
	 * Returns "" if an API builder hits an encoding error. Each call may alter the filter fields
	 * as a side effect.
	 */
	public String getSearchUrl(){
		//query type craigslist = 0
		//query type SimplyHired = 2
		//any other query type = beyond
		if(queryType == 0)
			return getCraigslistUrl();
		if(queryType == 2)
			return getSimplyHiredUrl();
		else
			return getBeyondUrl();
	}
	
	private String getSimplyHiredUrl(){
		try {
		  String q = URLEncoder.encode(this.keywords, "UTF-8");
		  // Removes "City of" before encoding. For example, "City of Austin" becomes " Austin" and
		  // encodes to "+Austin", since URLEncoder turns spaces into "+".
		  String l = URLEncoder.encode(this.locationName.replace("City of", ""), "UTF-8");
		  String w = radius + "";
		  if(radius == 0)
		  	w = "exact";
		  String s = "";
		  if(this.sortBy != null) {
		  	// Any unknown or empty value is reset to "rd" and stored. A null sortBy leaves the sb-
		  	// segment empty.
		  	if(this.sortBy.length() == 0 || !inArray(sortByKeys, this.sortBy))
		  		this.sortBy = "rd";
		  	s = URLEncoder.encode(this.sortBy, "UTF-8");
		  }
		  String ft = "";
		  // Example: "full-time" adds "/fjt-full-time". "all jobs" and values outside the list add
		  // no segment.
		  if(this.jobType != null && this.jobType.length() > 0 && !this.jobType.equals("all jobs")) {
		  	if(inArray(jobTypeListKeys, this.jobType))
		  		ft = "/fjt-" + this.jobType;
		  }
		  String ftSt = "";
		  if(this.siteType != null) {
		  	// "all websites" matches the list but adds no segment.
		  	if(inArray(siteTypeListKeys, this.siteType)) {
		  		if(this.siteType.equals("job boards only"))
		  			ftSt = "/fsr-job_board";
		  		else if(this.siteType.equals("employer sites only"))
		  			ftSt = "/fsr-primary";
		  	}
		  }
		  if(scope != null) {
		  	if(inArray(scopeListKeys, scope)) {
		  		// Wraps the already-encoded keywords. For example, "java dev" becomes
		  		// "title:(java+dev)", and the colon and parentheses stay unencoded.
		  		if(scope.equals("title only")) {
		  			q = "title:(" + q + ")";
		  		} else if(scope.equals("company name only")) {
		  			q = "company:(" + q + ")";
		  		}
		  	}
		  }
		  
		  if(numOfResults == 0) numOfResults = 25;
		  
		  // With defaults and pageNum 0, the URL carries ws-25, pn-1 and mi-25.
		  String url = "http://api.simplyhired.com/a/jobs-api/xml-v2/q-" + q + ft + ftSt + "/l-" + l +
					  "/sb-" + s + "/ws-" + numOfResults + "/pn-" + (pageNum + 1) + "/mi-" + w + "?pshid=YOUR_PUBLISHER_ID&ssty=5&cflg=r&jbd=jobboard.example&clip=203.0.113.10";
			
			return url;
		} catch (UnsupportedEncodingException e) {
		  e.printStackTrace();
		}
		return "";
	}
	private String getBeyondUrl(){
		try {
			//SimplyHired-style filter values are replaced by Beyond.com defaults
			if(inArray(scopeListKeys, scope) || inArray(jobTypeListKeys, jobType) || inArray(siteTypeListKeys, siteType)){
				if(this.sortBy.equals("rd"))
			  	this.sortBy = "0";
				else // if user sorts by "dd" or even if any letter/word they type
					this.sortBy = "1";
				this.scope = "1";
				this.jobType= "173";
				this.siteType = "";
			}
		  String q = URLEncoder.encode(this.keywords, "UTF-8");
		  String l = URLEncoder.encode(this.locationName.replace("City of", ""), "UTF-8");
		  String aff = URLEncoder.encode("YOUR_AFFILIATE_ID", "UTF-8");
		  String s = "0";
		  if(this.sortBy != null) {
		  	// An empty sortBy is stored as "0". A null sortBy sends s=0.
		  	if(this.sortBy.length() == 0) this.sortBy = "0";
		  	s = URLEncoder.encode(this.sortBy, "UTF-8");
		  }
  		  String et = "";
		  if(this.jobType != null) {
		  	et = URLEncoder.encode(this.jobType, "UTF-8");
		  }
		  // scope is added to the URL without encoding. The null-to-"" default for jobType comes
		  // after et is built, so et is already "" in that case.
		  if(scope == null || scope.length() == 0)
		  	scope = "1";
		  if(jobType == null)
		  	jobType = "";
		  // numOfResults is sent unchanged here, including 0.
		  String url = "http://www.beyond.com/common/services/job/search/default.asp?aff="+aff+"&kw="+q+"&fwhere=" + l +"&mx="+numOfResults+ "&pn="+(pageNum+1)+
	    			"&s="+ s +"&r="+radius+"&kt="+scope+"&et="+et;
			return url;
		} catch (UnsupportedEncodingException e) {
		  e.printStackTrace();
		}
		return "";
	}
	
	/**
	 * Linear, case-sensitive exact match. A null str never matches, because equals(null) is false.
	 */
	private boolean inArray(String[] array, String str) {
		for(int i = 0;i < array.length;i ++) {
			if(array[i].equals(str)) return true;
		}
		return false;
	}

	/**
	 * An empty category is stored as "jjj". Only scope "T" selects a title-only search, so
	 * SimplyHired's "title only" value still yields "A". locationUrl is joined with no separator
	 * and must end in "/" for the path to be well formed.
	 */
	private String getCraigslistUrl() {
		if (this.category.length() == 0) {
			this.category = "jjj";
		}
		String searchType = "A"; //all postings
		if ("T".equals(this.scope)) {
			searchType = "T"; //postings title only
		}
		String url = locationUrl;
		// Keywords or a neighborhood select the search path. Example: keywords "nurse" and pageNum
		// 2 give locationUrl + "search/jjj?query=nurse&srchType=A&s=200".
		if (keywords.length() > 0 || neighborhood > 0) {
			url += "search/" + category;
			if (subLocation != null && subLocation.length() > 0) {
				url += "/" + subLocation;
			}
			// If encoding fails, the query parameter is dropped, but "&srchType" is still
			// appended.
			try {
				url += "?query=" + URLEncoder.encode(keywords, "UTF-8");
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
			url += "&srchType=" + searchType;
			if (neighborhood > 0) {
				url += "&nh=" + neighborhood;
			}
			if (pageNum > 0) {
				url += "&s=" + (pageNum * 100);
			}
		} else {
			// Without keywords or a neighborhood, the listing path is built instead. Example:
			// subLocation "sfc", category "jjj" and pageNum 2 give locationUrl +
			// "sfc/jjj/index200.html".
			if (subLocation != null && subLocation.length() > 0) {
				url += subLocation + "/";
			}
			url += category;
			if (pageNum > 0) {
				url += "/index" + (pageNum * 100) + ".html";
			}
		}
		return url;
	}

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	public String getKeywords() {
		return keywords;
	}

	public void setKeywords(String keywords) {
		this.keywords = keywords;
	}

	public String getCategory() {
		return category;
	}

	public void setCategory(String category) {
		this.category = category;
	}

	public String getLocationName() {
		return locationName;
	}

	public void setLocationName(String locationName) {
		this.locationName = locationName;
	}

	public Date getCreatedDate() {
		return createdDate;
	}
	public void setCreatedDate(Date createdDate) {
		this.createdDate = createdDate;
	}

	public long getLocationId() {
		return locationId;
	}

	public void setLocationId(long locationId) {
		this.locationId = locationId;
	}

	public String getLocationUrl() {
		return locationUrl;
	}

	public void setLocationUrl(String locationUrl) {
		this.locationUrl = locationUrl;
	}
	public String getSubLocation() {
		return subLocation;
	}
	public void setSubLocation(String subLocation) {
		this.subLocation = subLocation;
	}

	public int getNeighborhood() {
		return neighborhood;
	}

	public void setNeighborhood(int neighborhood) {
		this.neighborhood = neighborhood;
	}

	public int getPageNum() {
		return pageNum;
	}

	public void setPageNum(int pageNum) {
		this.pageNum = pageNum;
	}

	public int getQueryType() {
		return queryType;
	}

	public void setQueryType(int queryType) {
		this.queryType = queryType;
	}

	public int getRadius() {
		return radius;
	}

	public void setRadius(int radius) {
		this.radius = radius;
	}

	public boolean isSendAlerts() {
		return sendAlerts;
	}

	public void setSendAlerts(boolean sendAlerts) {
		this.sendAlerts = sendAlerts;
	}

	public String getScope() {
		return scope;
	}

	public void setScope(String scope) {
		this.scope = scope;
	}

	public String getJobType() {
		return jobType;
	}

	public void setJobType(String jobType) {
		this.jobType = jobType;
	}

	public String getSortBy() {
		return sortBy;
	}

	public void setSortBy(String sortBy) {
		this.sortBy = sortBy;
	}

	public String getSiteType() {
		return siteType;
	}

	public void setSiteType(String siteType) {
		this.siteType = siteType;
	}

	public int getNumOfResults() {
		return numOfResults;
	}

	public void setNumOfResults(int numOfResults) {
		this.numOfResults = numOfResults;
	}
}
