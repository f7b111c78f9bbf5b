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

	/**
	 * false: the chat screen's top right button calls OnChatActivityTopRightButtonClicked()
	 * instead of opening the settings screen.
	 */
	boolean useTopRightBtnDefaultAction();

	void OnChatActivityTopRightButtonClicked();

	/**
	 * true: the FAQ buttons call OnFaqButtonClicked() instead of opening the built-in FAQ.
	 */
	boolean userSelfFaqAction();

	void OnFaqButtonClicked();

	/** The goods bar of startECChat was tapped; the argument is the goods callback id. */
	void OnEcGoodsInfoClicked(String goodsCallbackId);

	void OnECGoodsImageViewClicked(String goodsImageViewURL);

	void OnECGoodsTitleDetailClicked(String goodsTitleDetail);

	void OnECGoodsPriceClicked(String goodsPrice);
}
