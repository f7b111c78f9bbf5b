/*
 * Holds the intro, price and link text of a product together with its image, and lets the whole
 * object travel in a Parcel. writeToParcel writes the three strings and then the bitmap. The
 * private Parcel constructor, reached through CREATOR, reads them back in exactly that order, so
 * the two methods must change together.
 */
package com.zaltetro.lib.ui.entity;

import android.graphics.Bitmap;
import android.os.Parcel;
import android.os.Parcelable;

public class KFProductInfoEntity implements Parcelable{
	
	private String m_productInfoIntroString;
	private String m_productInfoPriceString;
	private String m_productInfoLinkString;
	private Bitmap m_productInfoBitmap;
	
	public String getM_productInfoIntroString() {
		return m_productInfoIntroString;
	}
	public void setM_productInfoIntroString(String m_productInfoIntroString) {
		this.m_productInfoIntroString = m_productInfoIntroString;
	}
	public String getM_productInfoPriceString() {
		return m_productInfoPriceString;
	}
	public void setM_productInfoPriceString(String m_productInfoPriceString) {
		this.m_productInfoPriceString = m_productInfoPriceString;
	}
	public String getM_productInfoLinkString() {
		return m_productInfoLinkString;
	}
	public void setM_productInfoLinkString(String m_productInfoLinkString) {
		this.m_productInfoLinkString = m_productInfoLinkString;
	}
	public Bitmap getM_productInfoBitmap() {
		return m_productInfoBitmap;
	}
	public void setM_productInfoBitmap(Bitmap m_productInfoBitmap) {
		this.m_productInfoBitmap = m_productInfoBitmap;
	}
	
	/**
	 * The Parcelable contract needs this static field; the platform finds it by name to rebuild
	 * instances and arrays from a Parcel.
	 */
	public static final Parcelable.Creator<KFProductInfoEntity> CREATOR = new Parcelable.Creator<KFProductInfoEntity>() {

		@Override
		public KFProductInfoEntity createFromParcel(Parcel source) {
			return new KFProductInfoEntity(source); 
		}

		@Override
		public KFProductInfoEntity[] newArray(int size) {

			return new KFProductInfoEntity[size];
		}

    };

	private KFProductInfoEntity(Parcel source)
	{
	   m_productInfoIntroString = source.readString();
	   m_productInfoPriceString = source.readString();
	   m_productInfoLinkString = source.readString();
	   // Bitmap.CREATOR consumes what Bitmap.writeToParcel wrote, so the bitmap must stay the last
	   // item both here and in writeToParcel.
	   m_productInfoBitmap = Bitmap.CREATOR.createFromParcel(source);
	}
	
	@Override
	public int describeContents() {
		
		return 0;
	}
	
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		
		dest.writeString(m_productInfoIntroString);
		dest.writeString(m_productInfoPriceString);
		dest.writeString(m_productInfoLinkString);
		
		// writeString accepts null for the three strings, but the bitmap is dereferenced directly.
		// An entity therefore needs its bitmap set before it is parcelled, or this line throws a
		// NullPointerException.
		m_productInfoBitmap.writeToParcel(dest, 0);
		
	}

}
