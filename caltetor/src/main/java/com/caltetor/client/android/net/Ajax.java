/*
 * Sends an HTTP GET and parses the reply body into a JSONObject, or, in test mode, answers from an
 * in-memory fake server without using the network. executeGet builds the shared connection
 * parameters on first use, creates a fresh client for each call, and shuts that client down in its
 * finally block. One static fake server is shared by every test-mode Ajax instance. A URL
 * containing "type=get" asks it for the next impression, and any other URL asks for the result
 * matching the impression it served last. Any failure, including a reply that is not valid JSON,
 * surfaces as NetworkException.
 */
package com.caltetor.client.android.net;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Random;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.json.JSONObject;

public class Ajax {

	public static String BASE_DOMAIN = "http://serve.adnetwork.example/v1/request?dt=1"; 
	/**
	 * Base URL that both workers append their query parameters to; it is not assigned in this
	 * class.
	 */
	public static String DOMAIN; 
	
	private static final String LOG_TAG = "Ajax";
	/**
	 * Used for both the connect timeout and the socket read timeout, in milliseconds, so a request
	 * can wait up to 4000 ms for each.
	 */
	private static int CONNECTION_TIMEOUT = 4000;
	private boolean testMode;
	private int testType;
	/**
	 * Built once by init and passed to every client created afterwards.
	 */
	private static HttpParams httpParams;
	
	/**
	 * Static, so the slider rotation and the last served type persist across Ajax instances and
	 * across requests.
	 */
	private static OfflineServer fakeServer;
	
	/**
	 * testType is the impression type the fake server is asked for; the fake server is created
	 * only on the first test-mode construction and reused from then on.
	 */
	public Ajax(boolean testMode, int testType){
		this.testMode = testMode;
		this.testType = testType;
		if(testMode && fakeServer == null){
			fakeServer = new OfflineServer();
		}
	}
	
	/**
	 * Appends "\n" after every line, so the text always ends with a newline; an IOException
	 * partway through is printed and the partial text is returned, and the stream is closed either
	 * way.
	 */
	private static String convertStreamToString(InputStream is) 
	{
	    BufferedReader reader = new BufferedReader(new InputStreamReader(is));
	    StringBuilder sb = new StringBuilder();
	 
	    String line = null;
	    try {
	        while ((line = reader.readLine()) != null) {
	            sb.append(line + "\n");
	        }
	    } catch (IOException e) {
	        e.printStackTrace();
	    } finally {
	        try {
	            is.close();
	        } catch (IOException e) {
	            e.printStackTrace();
	        }
	    }
	    return sb.toString();
	}
	
	private static void init(){
		if(httpParams == null){
			httpParams = new BasicHttpParams();
			HttpConnectionParams.setConnectionTimeout(httpParams, CONNECTION_TIMEOUT); // Timeout Limit 
			HttpConnectionParams.setSoTimeout(httpParams, CONNECTION_TIMEOUT);
		}
	}
	/**
	 * Returns null when the live response has no entity; a test-mode request still creates and
	 * shuts down a client even though it never sends anything.
	 */
	public JSONObject executeGet(String url) throws NetworkException{
		init();
		DefaultHttpClient httpClient = null;
		httpClient = new DefaultHttpClient(httpParams);
		
    	try {
            	if(this.testMode){
                    // Routes by the query string alone, so any URL without "type=get" is treated
                    // as a result post.
                    if(url.contains("type=get")){
                        String t = fakeServer.getNextImpressionFor(testType);
                        return new JSONObject(t);
                    }else{
                        String r = fakeServer.getResult();
                         return new JSONObject(r);
                    }
            	}else{
	                if(httpClient!=null){
	                	HttpResponse response = httpClient.execute(new HttpGet(url));
	                    HttpEntity entity = response.getEntity();
	                    JSONObject json = null;
	                    if (entity != null) {
	                         String jsonResponse = convertStreamToString(entity.getContent());
	                         json = new JSONObject(jsonResponse);
	                    }
	                    return json;
	                }else{
	                	throw new Exception("error, could not create httpClient");
	                }
            	}
                 
        }catch(Exception e){
        	e.printStackTrace();
        	// The message embeds the original exception's text, which the fetch worker shows to
        	// the view.
        	throw new NetworkException("Qriosly: unable to connect to server: "+e);
        }finally{
        	// Each call has its own client, so its connections are closed here.
        	httpClient.getConnectionManager().shutdown();
        }
	}
	
	/**
	 * Serves canned JSON replies, all with response_code 1, and remembers what it served so
	 * getResult can answer in kind.
	 */
	private class OfflineServer{
		
		private int curImpressionSlider = 0;
		private int lastServedType;
		private String imressionTextAd;
		private String impressionWebQuestionare;
		/**
		 * When set, the next impression is a text ad no matter which type was requested.
		 */
		private boolean showNextAdText = false;
		private String[] impressionsSlider = new String[5];
		
		public OfflineServer(){
			this.impressionsSlider[0] = this.buildSliderQuestionImpr("VCs are the root of all evel...", "wrong", "totally");
			this.impressionsSlider[1] = this.buildSliderQuestionImpr("Which is the better school?", "MIT", "TU-Vienna");
			this.impressionsSlider[2] = this.buildSliderQuestionImpr("We should send Gustav to space.", "yes", "double yes");
			this.impressionsSlider[3] = this.buildSliderQuestionImpr("Do you work too much?", "no", "way too much");
			this.impressionsSlider[4] = this.buildSliderQuestionImpr("Iceland is covered in ice.", "false", "true");
			
			StringBuffer buff = new StringBuffer();
			buff.append("{");
			buff.append("\"response_code\":\"1\","+"\"response_type\":\"1\"");
			
			String content = "{\"adLabel\":\"Help us improve this app\",\"adText\":\"by answering a few questions\",\"type\":\"4\",\"id\":\"12\"}";
			
			buff.append(","+"\"content\":"+content+"");
		    
			buff.append("}");
			this.impressionWebQuestionare = buff.toString();
			
			buff = new StringBuffer();
			buff.append("{");
			buff.append("\"response_code\":\"1\","+"\"response_type\":\"1\"");
			
			content = "{\"adLabel\":\"Buy used space shuttles\",\"adText\":\"DMV approved and ready to go\",\"type\":\"3\",\"id\":\"12\"}";
			
			buff.append(","+"\"content\":"+content+"");
			buff.append("}");
			
			this.imressionTextAd = buff.toString();
        }
		
		/**
		 * The arguments are inserted into the JSON text as-is, and the content is always type 1
		 * with id 12.
		 */
		private String buildSliderQuestionImpr(String question, String opt1, String opt2){
			StringBuffer buff = new StringBuffer();
			buff.append("{");
			buff.append("\"response_code\":\"1\","+"\"response_type\":\"1\"");
			
			String content = "{\"option1\":\""+opt1+"\",\"option2\":\""+opt2+"\",\"question\":\""+question+"\",\"type\":\""+(1)+"\",\"id\":\"12\"}";
			buff.append(","+"\"content\":"+content+"");
		    
			buff.append("}");
			return buff.toString();
		}
		
		/**
		 * Trace for repeated type-1 requests: the index starts at 0 and the first call returns
		 * slider 1; the second returns slider 2 and sets the flag; the third returns the text ad
		 * and clears the flag; the fourth returns slider 3. Slider 0 comes up only after the index
		 * wraps from 4. Types other than 1, 3 and 4 return null but are still recorded as
		 * lastServedType.
		 */
		public String getNextImpressionFor(int type){
			
			int msgType =  (showNextAdText ? 3 : type);
			
			this.lastServedType = msgType;
			
			if(msgType == 1){
				this.curImpressionSlider = (this.curImpressionSlider + 1) % 5;
				if(this.curImpressionSlider == 2){
					this.showNextAdText = true;
				}
				return this.impressionsSlider[this.curImpressionSlider];
			}else if(msgType == 4){
				return this.impressionWebQuestionare;
			}else if(msgType == 3){
				this.showNextAdText = false;
				return this.imressionTextAd;
			}
			
			return null;
		}
		
		public String getResult(){
			if(this.lastServedType == 1){
			
				StringBuffer buff = new StringBuffer();
				buff.append("{");
				buff.append("\"response_code\":\"1\","+"\"response_type\":\"2\"");
				
				Random rand = new Random();
				// Gives a slider average between 0 and 99, while answer_count is always 20.
				int randInt = rand.nextInt(100);
				
				String content = "{\"type\":\"1\",\"answer_count\":\"20\",\"slider_average\":\""+randInt+"\"}";
				
				buff.append(","+"\"content\":"+content+"");
			    
				buff.append("}");
				return buff.toString();
				
			}else if(this.lastServedType == 4){
				StringBuffer buff = new StringBuffer();
				buff.append("{");
				buff.append("\"response_code\":\"1\","+"\"response_type\":\"2\"");
				
				String content = "{\"type\":\"4\",\"link\":\"http://mx2.survey.example/page.html\"}";
				
				buff.append(","+"\"content\":"+content+"");
				buff.append("}");
				return buff.toString();
			}else if(this.lastServedType == 3){
				StringBuffer buff = new StringBuffer();
				buff.append("{");
				buff.append("\"response_code\":\"1\","+"\"response_type\":\"2\"");
				
				String content = "{\"type\":\"3\",\"link\":\"http://www.nasa.gov\"}";
				
				buff.append(","+"\"content\":"+content+"");
				buff.append("}");
				return buff.toString();
			}
			
			return null;
		}
	}
}
