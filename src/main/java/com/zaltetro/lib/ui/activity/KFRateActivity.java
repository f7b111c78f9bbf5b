/*
 * Lets the user rate an agent from one to five stars, with an optional comment, and sends the
 * rating through KFAPIs.rateAgent5. Star clicks go from onClick to rateButtonClicked, which stores
 * the score in m_score and redraws all five star backgrounds; onCreate preselects five stars. On
 * submit the nickname and the chat session id come from KFSettingsManager, a comment is required
 * for scores of three or lower, and the screen then closes. The title-bar back button closes
 * without rating, while the hardware back key shows a toast.
 */
package com.zaltetro.lib.ui.activity;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.zaltetro.lib.interfaces.KFAPIs;
import com.zaltetro.lib.utils.KFResUtil;
import com.zaltetro.lib.utils.KFSettingsManager;

public class KFRateActivity extends KFBaseActivity implements View.OnClickListener{
	
	/**
	 * Supplies the nickname and the per-workgroup chat session id used in submitButtonClicked.
	 */
	private KFSettingsManager sSettingsManager;
	
	private Button m_rate1Button;
	private Button m_rate2Button;
	private Button m_rate3Button;
	private Button m_rate4Button;
	private Button m_rate5Button;	
	
	private EditText m_rateCommentEditText;
	
	private String m_comId;
	private String m_workgroupName;
	
	private String m_agentName;
	
	/**
	 * Holds 1 to 5 once onCreate has run; it is 0 only before the preselection below.
	 */
	private int m_score;
	
	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(KFResUtil.getResofR(this).getLayout("zaltetro_activity_kfrate"));
		
		findViewById(KFResUtil.getResofR(this).getId("zaltetro_titlebar_back_btn")).setOnClickListener(this);
		
		m_rate1Button = (Button)findViewById(KFResUtil.getResofR(this).getId("zaltetro_ratebtn_1"));
		m_rate1Button.setOnClickListener(this);
		
		m_rate2Button = (Button)findViewById(KFResUtil.getResofR(this).getId("zaltetro_ratebtn_2"));
		m_rate2Button.setOnClickListener(this);
		
		m_rate3Button = (Button)findViewById(KFResUtil.getResofR(this).getId("zaltetro_ratebtn_3"));
		m_rate3Button.setOnClickListener(this);
		
		m_rate4Button = (Button)findViewById(KFResUtil.getResofR(this).getId("zaltetro_ratebtn_4"));
		m_rate4Button.setOnClickListener(this);
		
		m_rate5Button = (Button)findViewById(KFResUtil.getResofR(this).getId("zaltetro_ratebtn_5"));
		m_rate5Button.setOnClickListener(this);	
		
		m_rateCommentEditText = (EditText)findViewById(KFResUtil.getResofR(this).getId("zaltetro_rate_comment_textedit"));
		
		findViewById(KFResUtil.getResofR(this).getId("zaltetro_rate_comment_submit")).setOnClickListener(this);
		
		sSettingsManager = KFSettingsManager.getSettingsManager(this);
		
		m_comId = getIntent().getStringExtra("comId");
		m_workgroupName = getIntent().getStringExtra("workgroupname");
		
		m_agentName = getIntent().getStringExtra("agentname");
		
		m_score = 0;

		// Preselects five stars, so submitting without tapping a star sends a score of 5, which
		// needs no comment.
		rateButtonClicked(5);
	}
	
	
	@Override
	public void onClick(View v) {
		// Each branch compares the clicked id against an id looked up by resource name.
		int id = v.getId();
		if (id == KFResUtil.getResofR(this).getId("zaltetro_titlebar_back_btn"))
		{
			finish();
		}
		else if (id == KFResUtil.getResofR(this).getId("zaltetro_ratebtn_1"))
		{
			rateButtonClicked(1);
		}
		else if (id == KFResUtil.getResofR(this).getId("zaltetro_ratebtn_2"))
		{
			rateButtonClicked(2);
		}
		else if (id == KFResUtil.getResofR(this).getId("zaltetro_ratebtn_3"))
		{
			rateButtonClicked(3);
		}
		else if (id == KFResUtil.getResofR(this).getId("zaltetro_ratebtn_4"))
		{
			rateButtonClicked(4);
		}
		else if (id == KFResUtil.getResofR(this).getId("zaltetro_ratebtn_5"))
		{
			rateButtonClicked(5);
		}
		else if (id == KFResUtil.getResofR(this).getId("zaltetro_rate_comment_submit"))
		{
			submitButtonClicked();
		}		
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Every back key event, repeats included, shows the toast; no rating is sent from here.
		if(keyCode==KeyEvent.KEYCODE_BACK){	
			Toast.makeText(KFRateActivity.this, KFResUtil.getResofR(this).getString("zaltetro_rate_backkey_down"), Toast.LENGTH_LONG).show();
		}
		return false;
	}
	
	/**
	 * Stars 1 through i get the selected drawable and the rest get the unselected one; for i = 3,
	 * stars 1 to 3 are selected and 4 and 5 are unselected. A value outside 1 to 5 is still stored
	 * in m_score but leaves every star unchanged.
	 */
	private void rateButtonClicked(int i){
		m_score = i;
		
		if (i==1)
		{
			m_rate1Button.setBackgroundResource(KFResUtil.getResofR(this).getDrawable("zaltetro_star_selected"));
			m_rate2Button.setBackgroundResource(KFResUtil.getResofR(this).getDrawable("zaltetro_star_unselected"));
			m_rate3Button.setBackgroundResource(KFResUtil.getResofR(this).getDrawable("zaltetro_star_unselected"));
			m_rate4Button.setBackgroundResource(KFResUtil.getResofR(this).getDrawable("zaltetro_star_unselected"));
			m_rate5Button.setBackgroundResource(KFResUtil.getResofR(this).getDrawable("zaltetro_star_unselected"));
		}
		else if (i==2)
		{
			m_rate1Button.setBackgroundResource(KFResUtil.getResofR(this).getDrawable("zaltetro_star_selected"));
			m_rate2Button.setBackgroundResource(KFResUtil.getResofR(this).getDrawable("zaltetro_star_selected"));
			m_rate3Button.setBackgroundResource(KFResUtil.getResofR(this).getDrawable("zaltetro_star_unselected"));
			m_rate4Button.setBackgroundResource(KFResUtil.getResofR(this).getDrawable("zaltetro_star_unselected"));
			m_rate5Button.setBackgroundResource(KFResUtil.getResofR(this).getDrawable("zaltetro_star_unselected"));
		}
		else if (i==3)
		{
			m_rate1Button.setBackgroundResource(KFResUtil.getResofR(this).getDrawable("zaltetro_star_selected"));
			m_rate2Button.setBackgroundResource(KFResUtil.getResofR(this).getDrawable("zaltetro_star_selected"));
			m_rate3Button.setBackgroundResource(KFResUtil.getResofR(this).getDrawable("zaltetro_star_selected"));
			m_rate4Button.setBackgroundResource(KFResUtil.getResofR(this).getDrawable("zaltetro_star_unselected"));
			m_rate5Button.setBackgroundResource(KFResUtil.getResofR(this).getDrawable("zaltetro_star_unselected"));
		}
		else if (i==4)
		{
			m_rate1Button.setBackgroundResource(KFResUtil.getResofR(this).getDrawable("zaltetro_star_selected"));
			m_rate2Button.setBackgroundResource(KFResUtil.getResofR(this).getDrawable("zaltetro_star_selected"));
			m_rate3Button.setBackgroundResource(KFResUtil.getResofR(this).getDrawable("zaltetro_star_selected"));
			m_rate4Button.setBackgroundResource(KFResUtil.getResofR(this).getDrawable("zaltetro_star_selected"));
			m_rate5Button.setBackgroundResource(KFResUtil.getResofR(this).getDrawable("zaltetro_star_unselected"));
		}
		else if (i==5)
		{
			m_rate1Button.setBackgroundResource(KFResUtil.getResofR(this).getDrawable("zaltetro_star_selected"));
			m_rate2Button.setBackgroundResource(KFResUtil.getResofR(this).getDrawable("zaltetro_star_selected"));
			m_rate3Button.setBackgroundResource(KFResUtil.getResofR(this).getDrawable("zaltetro_star_selected"));
			m_rate4Button.setBackgroundResource(KFResUtil.getResofR(this).getDrawable("zaltetro_star_selected"));
			m_rate5Button.setBackgroundResource(KFResUtil.getResofR(this).getDrawable("zaltetro_star_selected"));
		}
	}
	
	private void submitButtonClicked(){
		
		String nickName = sSettingsManager.getNickname();
		// The session id is looked up by comId + "_" + workgroup, so the rating goes with that
		// workgroup's chat.
		String chatid = sSettingsManager.getChatSessionId(m_comId + "_" + m_workgroupName);
		
		//评论回复
		String comment = m_rateCommentEditText.getText().toString();
		
		// Low scores need a reason: a score of 2 with a comment of "   " shows the toast and keeps
		// the screen open, while a score of 4 with an empty comment is sent at once.
		if (m_score <= 3)
		{
			if(comment.trim().length() == 0)
			{
				Toast.makeText(KFRateActivity.this, KFResUtil.getResofR(this).getString("zaltetro_rate_reason"), Toast.LENGTH_LONG).show();
			}
			else
			{
				// m_score + "" turns the score into text, for example 3 becomes "3"; finish() runs
				// right after the call without waiting for its outcome.
				KFAPIs.rateAgent5(m_comId, m_workgroupName, chatid, nickName, m_agentName, m_score+"", comment, this);
				
				finish();
			}
		}
		else
		{
			// Scores 4 and 5 are sent even when the comment is empty.
			KFAPIs.rateAgent5(m_comId, m_workgroupName, chatid, nickName, m_agentName, m_score+"", comment, this);
			
			finish();
		}
	}
}
