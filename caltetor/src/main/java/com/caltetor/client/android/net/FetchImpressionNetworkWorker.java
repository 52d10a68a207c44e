/*
 * Background thread that asks the server for one impression, turns the JSON reply into a Question,
 * and delivers either that question or a status code with a message to the view. Every outcome is
 * posted through the handler, so the view's callbacks run on the handler's thread rather than on
 * this worker. Before requesting, it waits up to one second on the view's monitor if the view
 * reports it is not yet measured. After that timeout it goes ahead regardless.
 */
package com.caltetor.client.android.net;

import android.os.Handler;

import com.caltetor.client.android.CaltetorStatusListener;
import com.caltetor.client.android.model.Question;
import com.caltetor.client.android.model.SliderQuestion;
import com.caltetor.client.android.model.TextAd;
import com.caltetor.client.android.model.WebQuestionare;
import com.caltetor.client.android.view.CaltetorView;

import org.json.JSONObject;

public class FetchImpressionNetworkWorker extends NetworkWorker{
	private CaltetorView ui;
	/**
	 * Receives every callback to the view.
	 */
	private Handler handler;
	
	public FetchImpressionNetworkWorker(CaltetorView ui, Handler handler){
		this.ui = ui;
		this.handler = handler;
	}
	
	 @Override
     public void run(){
            try{
            	// The wait returns on a notify on the view or after 1000 ms; an interrupt lands in
            	// the catch below as STATUS_OTHER_PROBLEM.
            	if(!this.ui.isMeassured()){
            		synchronized(this.ui){
            			this.ui.wait(1000);
            		}
            	}
            	
                    // In test mode the view's test type selects which fake impression is served.
                    JSONObject msg = (new Ajax(this.ui.isTestMode(), this.ui.getTestType())).executeGet(Ajax.DOMAIN+"&type=get");
                    
                    // A missing field throws JSONException, which the catch below reports as
                    // STATUS_OTHER_PROBLEM.
                    int responseCode = msg.getInt("response_code");
                    int responseType = msg.getInt("response_type");
                    
                    // A failed reply reaches the view with the server's message when it carries one,
                    // otherwise with the response code.
                    if(responseCode!=RESPONSE_OK){
                    	
                    		// Copied into a final local so the posted Runnable can capture it.
                    		final String s = responseType == RESPONSE_TYPE_ERROR_MSG ? msg.getJSONObject("content").getString("message") : "response_code " + responseCode;
                    		this.handler.post(new Runnable(){
                                    public void run(){
                                    	ui.finishedLoadingQuestion(CaltetorStatusListener.STATUS_OTHER_PROBLEM, "The server reported a problem with this request: "+s);
                                    }
                            });
                    	// Stops here so that an error reply is never also parsed as an impression.
                    	return;
                    }
                    
                    // got impression
                    if(responseType == RESPONSE_TYPE_AD_IMPRESSION){
                    	
                            JSONObject content = msg.getJSONObject("content");
                            // Content types 1, 3 and 4 match the types the fake server serves and
                            // the types PostResultNetworkWorker can post back.
                            int contentType = content.getInt("type");
                            final Question q;
                            if(contentType == 1){
                            	q = new SliderQuestion(content.getString("id"), content.getString("question"), content.getString("option1"), content.getString("option2"));
                            }else if(contentType == 3){
                                q = new TextAd(content.getString("id"), content.getString("adLabel"), content.getString("adText"));
                            }else if(contentType == 4){
                                q = new WebQuestionare(content.getString("id"), content.getString("adLabel"), content.getString("adText"));
                            }else{
                                 // A null question signals an unknown content type and produces
                                 // the outdated-SDK status below.
                                 q = null;
                            }
                            
                            
                            if(q!=null){
                                    if(this.ui.isTestMode()){
                                    	// The flag makes PostResultNetworkWorker send this
                                    	// question's answer to the fake server as well.
                                    	q.setTestQuestion(true);
                                    }
                                    this.handler.post(new Runnable(){
                                            public void run(){
                                                    ui.finishedLoadingQuestion(q);
                                            }
                                    });
                            }else{
                                    this.handler.post(new Runnable(){
                                            public void run(){
                                            		ui.finishedLoadingQuestion(CaltetorStatusListener.STATUS_SDK_OUTDATED, "The server responded with an Ad type that cannot be understood by this SDK. Maybe it it is time for an update?");
                                            }
                                    });
                            }
                    }else if(responseType == RESPONSE_TYPE_AD_NONE_AVAILABLE){
                            this.handler.post(new Runnable(){
                                    public void run(){
                                            ui.finishedLoadingQuestion(CaltetorStatusListener.STATUS_NO_AD_AVAILABLE, "There is no ad available at the moment");
                                    }
                            });
                    }else if(responseType == RESPONSE_TYPE_AD_APPLICATION_DISABLED){
                            this.handler.post(new Runnable(){
                                    public void run(){
                                            ui.finishedLoadingQuestion(CaltetorStatusListener.STATUS_APP_DEACTIVATED, "This application is not enabled for serving. Change this in the caltetor developer panel.");
                                    }
                            });
                    }else{
                    	// unsupported response type.
                    	this.handler.post(new Runnable(){
                                public void run(){
                                        ui.finishedLoadingQuestion(CaltetorStatusListener.STATUS_OTHER_PROBLEM, "The server responded with something different than an ad impression. This should not happen.");
                                }
                        });
                    }
                    
            }catch(final Exception e){
            	e.printStackTrace();
            	// NetworkException covers connection and parse failures inside Ajax; anything
            	// else, such as a missing JSON field or an interrupted wait, is reported as
            	// another problem.
            	if(e instanceof NetworkException){
                    this.handler.post(new Runnable(){
                            public void run(){
                                    ui.finishedLoadingQuestion(CaltetorStatusListener.STATUS_NETWORK_PROBLEM, e.getMessage());
                            }
                    });
            	}else{
                    this.handler.post(new Runnable(){
                            public void run(){
                                    ui.finishedLoadingQuestion(CaltetorStatusListener.STATUS_OTHER_PROBLEM, e.getMessage());
                            }
                    });
            	}
            }
     }
}
