/*
 * Shows a star-rating dialog where the user scores a support agent from one to five and can add a
 * comment, then sends the rating with KFAPIs.rateAgent5. Star touches go through onTouch into
 * rateButtonClicked, which stores the score in m_score and redraws the stars. The submit button
 * reads m_score and the comment in submitButtonClicked, which sends a score of three or lower only
 * with a non-blank comment. The context is cast to KFChatActivity on submit and skip, so it must
 * be that activity; the dialog reports back through its rateDialogCallback and
 * m_isAlreadyRatedBoolean.
 */
package com.zaltetro.lib.ui.widgets;

import android.content.Context;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.zaltetro.lib.interfaces.KFAPIs;
import com.zaltetro.lib.ui.activity.KFChatActivity;
import com.zaltetro.lib.utils.KFResUtil;
import com.zaltetro.lib.utils.KFSettingsManager;

/**
 * 用户给客服打分的界面
 *
 */
public class KFRateDialog extends KFBaseDialog implements View.OnClickListener, View.OnTouchListener{
	private ImageView m_rate1Button;
	private ImageView m_rate2Button;
	private ImageView m_rate3Button;
	private ImageView m_rate4Button;
	private ImageView m_rate5Button;
	
	private TextView m_rateValueTextView;
	
	private EditText m_rateCommentEditText;
	
	/**
	 * Star count: 0 from the constructor until onCreate selects 5, then 1 to 5, since
	 * rateButtonClicked is only called with those values.
	 */
	private int m_score;
	private String m_agentName;
	private String m_workgroupName;
	private String m_comId;
	private Context m_context;
	
	/**
	 * When true, a sent rating or the skip button also calls the activity's rateDialogCallback
	 * before dismissing; the cancel button never does.
	 */
	private Boolean m_shouldCloseWhenRated;
	
	private KFSettingsManager sSettingsManager;
	
	/**
	 * 
	 * @param comId  商户的唯一ID comId
	 * @param workgroupname 客服组名称
	 * @param agentname 客服名称
	 * @param shouldCloseWhenRated 是否需要在提交后关闭
	 * @param context 上下文
	 */
	public KFRateDialog(String comId, String workgroupname, String agentname, Boolean shouldCloseWhenRated, Context context) {
		
		// The layout is found by resource name at runtime through KFResUtil, and every view id
		// below is found the same way.
		super(context, KFResUtil.getResofR(context).getLayout("zaltetro_dialog_rate"));
		
		m_comId = comId;
		m_workgroupName = workgroupname;
		m_agentName = agentname;

		m_shouldCloseWhenRated = shouldCloseWhenRated;

		m_context = context;
		
		// Supplies the nickname and the chat session id that submitButtonClicked sends with the
		// rating.
		sSettingsManager = KFSettingsManager.getSettingsManager(m_context);
		
		m_score=0;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Stars get touch listeners rather than click listeners, so the score is taken in onTouch.
		m_rate1Button = (ImageView)findViewById(KFResUtil.getResofR(m_context).getId("zaltetro_ratebtn_1"));
		m_rate1Button.setOnTouchListener(this);
		
		m_rate2Button = (ImageView)findViewById(KFResUtil.getResofR(m_context).getId("zaltetro_ratebtn_2"));
		m_rate2Button.setOnTouchListener(this);
		
		m_rate3Button = (ImageView)findViewById(KFResUtil.getResofR(m_context).getId("zaltetro_ratebtn_3"));
		m_rate3Button.setOnTouchListener(this);
		
		m_rate4Button = (ImageView)findViewById(KFResUtil.getResofR(m_context).getId("zaltetro_ratebtn_4"));
		m_rate4Button.setOnTouchListener(this);
		
		m_rate5Button = (ImageView)findViewById(KFResUtil.getResofR(m_context).getId("zaltetro_ratebtn_5"));
		m_rate5Button.setOnTouchListener(this);
		
		m_rateValueTextView = (TextView)findViewById(KFResUtil.getResofR(m_context).getId("zaltetro_rate_value_text"));
		
		m_rateCommentEditText = (EditText)findViewById(KFResUtil.getResofR(m_context).getId("zaltetro_rate_comment_textedit"));
		
		findViewById(KFResUtil.getResofR(m_context).getId("zaltetro_rate_comment_submit")).setOnClickListener(this);
		
		findViewById(KFResUtil.getResofR(m_context).getId("zaltetro_rate_comment_nosub")).setOnClickListener(this);
		
		findViewById(KFResUtil.getResofR(m_context).getId("zaltetro_rate_comment_cancel")).setOnClickListener(this);
		
		// Preselects five stars, so an untouched dialog submits a score of 5 without needing a
		// comment; the value label stays as the layout set it until a star is touched.
		rateButtonClicked(5);
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		if (id == KFResUtil.getResofR(m_context).getId("zaltetro_rate_comment_submit")){// 评价并提交
			
			// The already-rated flag is set under exactly the condition in which
			// submitButtonClicked sends: more than 3 stars, or any non-blank comment. A 2-star
			// submit with an empty comment only shows a toast and leaves the flag alone.
			if (m_score > 3 || m_rateCommentEditText.getText().toString().trim().length() != 0)
				((KFChatActivity)m_context).m_isAlreadyRatedBoolean = true;
			
			submitButtonClicked();
			
		} else if (id == KFResUtil.getResofR(m_context).getId("zaltetro_rate_comment_nosub")){// 暂不评价
			
			// Skipping still runs the activity callback when the dialog was opened to close after
			// rating, while cancel below only dismisses.
			if (m_shouldCloseWhenRated)
				((KFChatActivity)m_context).rateDialogCallback();
			this.dismiss();
			
		} else if (id == KFResUtil.getResofR(m_context).getId("zaltetro_rate_comment_cancel")){// 取消
			
			this.dismiss();
		}
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {  
        // The back key only shows a hint toast here; returning false reports the event as not
        // consumed by this method.
        if (keyCode == KeyEvent.KEYCODE_BACK) {  
        	Toast.makeText(m_context, KFResUtil.getResofR(m_context).getString("zaltetro_rate_backkey_down"), Toast.LENGTH_LONG).show();  
        }
        return false; // 返回false表示系统还会响应back键 
    }  
	
	/**
	 * Sets the score and shows stars 1 through star as selected and the rest as unselected; for
	 * example, star 3 gives three selected and two unselected images. A value outside 1 to 5 would
	 * change m_score but no image.
	 */
	private void rateButtonClicked(int star){
		m_score = star;
		if (star == 1){
			m_rate1Button.setImageResource(KFResUtil.getResofR(m_context).getDrawable("zaltetro_star_selected"));
			m_rate2Button.setImageResource(KFResUtil.getResofR(m_context).getDrawable("zaltetro_star_unselected"));
			m_rate3Button.setImageResource(KFResUtil.getResofR(m_context).getDrawable("zaltetro_star_unselected"));
			m_rate4Button.setImageResource(KFResUtil.getResofR(m_context).getDrawable("zaltetro_star_unselected"));
			m_rate5Button.setImageResource(KFResUtil.getResofR(m_context).getDrawable("zaltetro_star_unselected"));
		} else if (star == 2){
			m_rate1Button.setImageResource(KFResUtil.getResofR(m_context).getDrawable("zaltetro_star_selected"));
			m_rate2Button.setImageResource(KFResUtil.getResofR(m_context).getDrawable("zaltetro_star_selected"));
			m_rate3Button.setImageResource(KFResUtil.getResofR(m_context).getDrawable("zaltetro_star_unselected"));
			m_rate4Button.setImageResource(KFResUtil.getResofR(m_context).getDrawable("zaltetro_star_unselected"));
			m_rate5Button.setImageResource(KFResUtil.getResofR(m_context).getDrawable("zaltetro_star_unselected"));
		} else if (star == 3){
			m_rate1Button.setImageResource(KFResUtil.getResofR(m_context).getDrawable("zaltetro_star_selected"));
			m_rate2Button.setImageResource(KFResUtil.getResofR(m_context).getDrawable("zaltetro_star_selected"));
			m_rate3Button.setImageResource(KFResUtil.getResofR(m_context).getDrawable("zaltetro_star_selected"));
			m_rate4Button.setImageResource(KFResUtil.getResofR(m_context).getDrawable("zaltetro_star_unselected"));
			m_rate5Button.setImageResource(KFResUtil.getResofR(m_context).getDrawable("zaltetro_star_unselected"));
		} else if (star == 4){
			m_rate1Button.setImageResource(KFResUtil.getResofR(m_context).getDrawable("zaltetro_star_selected"));
			m_rate2Button.setImageResource(KFResUtil.getResofR(m_context).getDrawable("zaltetro_star_selected"));
			m_rate3Button.setImageResource(KFResUtil.getResofR(m_context).getDrawable("zaltetro_star_selected"));
			m_rate4Button.setImageResource(KFResUtil.getResofR(m_context).getDrawable("zaltetro_star_selected"));
			m_rate5Button.setImageResource(KFResUtil.getResofR(m_context).getDrawable("zaltetro_star_unselected"));
		} else if (star == 5){
			m_rate1Button.setImageResource(KFResUtil.getResofR(m_context).getDrawable("zaltetro_star_selected"));
			m_rate2Button.setImageResource(KFResUtil.getResofR(m_context).getDrawable("zaltetro_star_selected"));
			m_rate3Button.setImageResource(KFResUtil.getResofR(m_context).getDrawable("zaltetro_star_selected"));
			m_rate4Button.setImageResource(KFResUtil.getResofR(m_context).getDrawable("zaltetro_star_selected"));
			m_rate5Button.setImageResource(KFResUtil.getResofR(m_context).getDrawable("zaltetro_star_selected"));
		}
	}
	
	private void submitButtonClicked(){
		
		String  nickname  = sSettingsManager.getNickname();
		
		// The session is looked up by comId + "_" + workgroup name, so the rating goes to that group's current
		// chat session.
		String session_id = sSettingsManager.getChatSessionId(m_comId + "_" + m_workgroupName);
		
		String comment = m_rateCommentEditText.getText().toString();
		
		// For example, m_score 2 with a comment of only spaces trims to empty, so only the toast
		// appears and the dialog stays open for a reason to be typed.
		if (m_score <= 3){// 差评3星以下必须填写标注理由, 
			
			if (comment.trim().length() == 0){
				
				Toast.makeText(m_context, KFResUtil.getResofR(m_context).getString("zaltetro_rate_reason"), Toast.LENGTH_LONG).show();
				
			} else {
				
				// The score goes as a decimal string, so 4 becomes "4", and the comment is sent
				// untrimmed.
				KFAPIs.rateAgent5(m_comId, m_workgroupName, session_id, nickname, m_agentName, m_score+"", comment, m_context);
				
				if (m_shouldCloseWhenRated)
					((KFChatActivity)m_context).rateDialogCallback();
				this.dismiss();
			}
			
		} else {// 3星以上自动提交即可
			
			// Scores of 4 and 5 are sent even with an empty comment.
			KFAPIs.rateAgent5(m_comId, m_workgroupName, session_id, nickname, m_agentName, m_score+"", comment, m_context);
			
			if (m_shouldCloseWhenRated)
				((KFChatActivity)m_context).rateDialogCallback();
			this.dismiss();
		}
		
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		// Runs for every touch event on a star, including down, move and up, so m_score follows
		// the last star touched; returning false leaves the event unconsumed.
		int id = v.getId();
		if (id == KFResUtil.getResofR(m_context).getId("zaltetro_ratebtn_1")){
			
			rateButtonClicked(1);
			// The label's string id is found by name, then read through the context.
			m_rateValueTextView.setText(m_context.getString(KFResUtil.getResofR(m_context).getString("zaltetro_dialog_rate_verybad")));
			
		} else if (id == KFResUtil.getResofR(m_context).getId("zaltetro_ratebtn_2")){
			
			rateButtonClicked(2);
			m_rateValueTextView.setText(m_context.getString(KFResUtil.getResofR(m_context).getString("zaltetro_dialog_rate_bad")));
			
		} else if (id == KFResUtil.getResofR(m_context).getId("zaltetro_ratebtn_3")){
			
			rateButtonClicked(3);
			m_rateValueTextView.setText(m_context.getString(KFResUtil.getResofR(m_context).getString("zaltetro_dialog_rate_normal")));
			
		} else if (id == KFResUtil.getResofR(m_context).getId("zaltetro_ratebtn_4")){
			
			rateButtonClicked(4);
			m_rateValueTextView.setText(m_context.getString(KFResUtil.getResofR(m_context).getString("zaltetro_dialog_rate_ok")));
			
		} else if (id == KFResUtil.getResofR(m_context).getId("zaltetro_ratebtn_5")){
			rateButtonClicked(5);
			m_rateValueTextView.setText(m_context.getString(KFResUtil.getResofR(m_context).getString("zaltetro_dialog_rate_good")));
		}
		
		return false;
	}

}
