/*
 * OverlayDetails holds a page number and an ordered list of OverlayDetail entries. An entry is
 * made by createOverlayDetail, filled, given a style by createStyle, and then added. Each entry
 * combines a behavior (MainType), a shape (RegionType), a rectangle given by left, top, width and
 * height, and product fields for popups, plus a touch Rect that lives only in memory.
 */
package com.galtenia.overlay;

import android.graphics.Rect;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * The overlays of one prospect page: points and areas that link, open the browser or show a
 * product popup.
 */
public class OverlayDetails implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * Java serialization stores enum constants by name, so reordering them keeps saved objects
	 * readable, but renaming one breaks them.
	 */
	public enum MainType {
		LINK, EXTERNAL_LINK, POPUP
	}

	public enum RegionType {
		AREA, POINT
	}

	private int page;
	/**
	 * Created with the object and returned uncopied by getDetails, so callers see and may change
	 * the live list; entries keep insertion order.
	 */
	private ArrayList<OverlayDetail> details = new ArrayList<OverlayDetail>();

	public int getPage() {
		return page;
	}

	public void setPage(int page) {
		this.page = page;
	}

	public ArrayList<OverlayDetail> getDetails() {
		return details;
	}

	/**
	 * Returns a new, empty entry that is not yet in details; it is listed only after
	 * addOverlayDetail is called with it.
	 */
	public OverlayDetail createOverlayDetail() {
		return new OverlayDetail();
	}

	/**
	 * There is no duplicate check: adding the same entry twice lists it twice.
	 */
	public void addOverlayDetail(OverlayDetail detail) {
		details.add(detail);
	}

	public static class OverlayDetail implements Serializable {

		private static final long serialVersionUID = 1L;
		private String id;
		private String merchantName;
		private MainType mainType;
		private RegionType regionType;
		private String webUrl;
		private String url;
		private String currency;
		private String description;
		private String imageURL;
		private String linkText;
		/**
		 * Kept as a double next to currency; no rounding happens here.
		 */
		private double price;
		private int productId;
		private String title;
		private String type;
		/**
		 * left, top, width and height are doubles as received; this class applies no unit or scale
		 * to them.
		 */
		private double left;
		private double top;
		private double width;
		private double height;
		private StyleHolder style;
		/**
		 * Transient because android.graphics.Rect is not Serializable; after deserialization it is
		 * null until setTouchArea is called again.
		 */
		private transient Rect touchArea;

		public String getId() {
			return id;
		}

		public void setId(String id) {
			this.id = id;
		}

		public String getMerchantName() {
			return merchantName;
		}

		public void setMerchantName(String merchantName) {
			this.merchantName = merchantName;
		}

		public MainType getMainType() {
			return mainType;
		}

		public void setMainType(MainType mainType) {
			this.mainType = mainType;
		}

		public RegionType getRegionType() {
			return regionType;
		}

		public void setRegionType(RegionType regionType) {
			this.regionType = regionType;
		}

		/**
		 * The overlay's own top-level url.
		 */
		public void setWebUrl(String webUrl) {
			this.webUrl = webUrl;
		}

		/**
		 * The product's url, else the overlay's own url.
		 */
		public String getUrl() {
			// Example: with url null and webUrl "x" it returns "x"; after setUrl("y") it returns
			// "y", though webUrl is still set.
			return url != null ? url : webUrl;
		}

		public void setUrl(String url) {
			this.url = url;
		}

		public String getCurrency() {
			return currency;
		}

		public void setCurrency(String currency) {
			this.currency = currency;
		}

		public String getDescription() {
			return description;
		}

		public void setDescription(String description) {
			this.description = description;
		}

		public String getImageURL() {
			return imageURL;
		}

		public void setImageURL(String imageURL) {
			this.imageURL = imageURL;
		}

		public void setLinkText(String linkText) {
			this.linkText = linkText;
		}

		public double getPrice() {
			return price;
		}

		public void setPrice(double price) {
			this.price = price;
		}

		public int getProductId() {
			return productId;
		}

		public void setProductId(int productId) {
			this.productId = productId;
		}

		public String getTitle() {
			return title;
		}

		public void setTitle(String title) {
			this.title = title;
		}

		public void setType(String type) {
			this.type = type;
		}

		public double getLeft() {
			return left;
		}

		public void setLeft(double left) {
			this.left = left;
		}

		public double getTop() {
			return top;
		}

		public void setTop(double top) {
			this.top = top;
		}

		public double getWidth() {
			return width;
		}

		public void setWidth(double width) {
			this.width = width;
		}

		public double getHeight() {
			return height;
		}

		public void setHeight(double height) {
			this.height = height;
		}

		public StyleHolder createStyle() {
			// Each call replaces any earlier style; getStyle returns null until the first call.
			style = new StyleHolder();
			return style;
		}

		public StyleHolder getStyle() {
			return style;
		}

		public Rect getTouchArea() {
			return touchArea;
		}

		public void setTouchArea(Rect touchArea) {
			this.touchArea = touchArea;
		}

		/**
		 * Colors are kept as the strings received; nothing here parses them or checks the range of
		 * opacity.
		 */
		public static class StyleHolder implements Serializable {

			private static final long serialVersionUID = 1L;
			private String backgroundColor;
			private String borderColor;
			private int borderWidth;
			private double opacity;

			public String getBackgroundColor() {
				return backgroundColor;
			}

			public void setBackgroundColor(String backgroundColor) {
				this.backgroundColor = backgroundColor;
			}

			public String getBorderColor() {
				return borderColor;
			}

			public void setBorderColor(String borderColor) {
				this.borderColor = borderColor;
			}

			public int getBorderWidth() {
				return borderWidth;
			}

			public void setBorderWidth(int borderWidth) {
				this.borderWidth = borderWidth;
			}

			public double getOpacity() {
				return opacity;
			}

			public void setOpacity(double opacity) {
				this.opacity = opacity;
			}
		}
	}
}
