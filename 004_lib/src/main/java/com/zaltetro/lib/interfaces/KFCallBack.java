package com.zaltetro.lib.interfaces;

/**
 * @description 聊天界面顶部详情点击回调接口 <br>
 * e.g., OnTopDetailClicked() { <br>
 * 			 // add your own code here <br>
 * }
 */
public interface KFCallBack 
{
	/**
	 * Called when the top detail area of the chat screen is tapped.
	 */
	void OnTopDetailClicked();
}
