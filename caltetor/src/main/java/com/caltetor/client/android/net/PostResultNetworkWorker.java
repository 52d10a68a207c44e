/*
 * Background thread that reports one answered question to the server and hands the returned result
 * to the question. Slider answers also send the slider value, text ads and web questionnaires send
 * only type and id, and other types return without a request. Test questions are answered by the
 * fake server.
 */
package com.caltetor.client.android.net;

import com.caltetor.client.android.model.Question;
import com.caltetor.client.android.model.Result;

import org.json.JSONObject;

public class PostResultNetworkWorker extends NetworkWorker {

	private Question question;
	
	public PostResultNetworkWorker(Question question){
		super();
		
		this.question = question;
	}
	
	@Override
	public void run() {
		try{    
				String url = null;
				if (this.question.getType() == 1) {
					url = Ajax.DOMAIN + "&type=post&at="+ this.question.getType() + "&aid="+ this.question.getId() + "&sval="+ this.question.getSliderResult();
				} else if (this.question.getType() == 3) {
					url = Ajax.DOMAIN + "&type=post&at="+ this.question.getType() + "&aid="+ this.question.getId();
				} else if (this.question.getType() == 4) {
					url = Ajax.DOMAIN + "&type=post&at="+ this.question.getType() + "&aid="+ this.question.getId();
				}
				
				if(url == null){
					// unsupported question type
					return;
				}
				
                
                // Test type 0 is never used, because this URL lacks "type=get" and so takes the
                // fake server's result path.
                JSONObject msg = (new Ajax(this.question.isTestQuestion(), 0)).executeGet(url);
                
                // Stays empty unless the reply is an OK interaction reply, so resultReceived may
                // get a Result with no fields set.
                Result result = new Result();
                
                int responseCode = msg.getInt("response_code");
                int responseType = msg.getInt("response_type");
                
                if(responseCode == RESPONSE_OK && responseType == RESPONSE_TYPE_AD_INTERACTION ){
                        JSONObject content = msg.getJSONObject("content");
                        int contentType = content.getInt("type");
                        if(contentType == 1){
                                result.setAmountVotes(content.getInt("answer_count"));
                                result.setSliderAverage(content.getDouble("slider_average"));
                        }else if(contentType == 3){
                            result.setTextAdUrl(content.getString("link"));
                        }else if(contentType == 4){
                            result.setWebQuestionareUrl(content.getString("link"));
                        }
                }
                
                this.question.resultReceived(result);
                
        }catch(Exception e){
                // Errors are only printed, so resultReceived is never called when the request or
                // parsing fails.
                e.printStackTrace();
        }
	}

}
