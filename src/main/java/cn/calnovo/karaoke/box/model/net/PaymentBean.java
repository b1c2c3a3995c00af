/*
 * Serializable model of a payment offer, with nested Coupon, PayimgBean and ProductsBean types.
 * Top-level fields hold a purchase status, an optional coupon, layout for a payment image and the
 * list of products. ProductsBean reuses Coupon for its bestCoupon, so one type serves both the
 * offer-wide coupon and per-product ones. Most getters return fields as stored. getReturnUrl,
 * getActivityIconText and getDiscountIconText turn null into an empty string, so callers can use
 * those three without a null check, while the other object getters may return null. Every type
 * here implements Serializable, so each field type they hold must also be serializable for Java
 * serialization to succeed.
 */
package cn.calnovo.karaoke.box.model.net;

import java.io.Serializable;
import java.util.List;

public class PaymentBean implements Serializable {
	private String activityUuid;
	private Coupon coupon;
	/**
	 * isFreeActivation and purchaseStatus are ints returned raw; nothing in this class maps their
	 * values, and both are zero until set.
	 */
	private int isFreeActivation;
	private PayimgBean payimg;
	/**
	 * Null until set; getProducts returns this same list, so changes made through it show up in
	 * the bean.
	 */
	private List<ProductsBean> products;
	private int purchaseStatus;
	private String remark;
	private String returnUrl;
	/**
	 * Both display flags are false until set.
	 */
	private boolean showRechargeCard;
	private boolean showRestDays;

	public String getActivityUuid() {
		return this.activityUuid;
	}

	public Coupon getCoupon() {
		return this.coupon;
	}

	public int getIsFreeActivation() {
		return this.isFreeActivation;
	}

	public PayimgBean getPayimg() {
		return this.payimg;
	}

	public List<ProductsBean> getProducts() {
		return this.products;
	}

	public int getPurchaseStatus() {
		return this.purchaseStatus;
	}

	public String getRemark() {
		return this.remark;
	}

	/**
	 * Null becomes "" so callers can concatenate or compare without a null check; an explicitly
	 * empty string comes back unchanged, so the two cases look the same to callers.
	 */
	public String getReturnUrl() {
		String returnUrl = this.returnUrl;
		return returnUrl == null ? "" : returnUrl;
	}

	public boolean isShowRechargeCard() {
		return this.showRechargeCard;
	}

	public boolean isShowRestDays() {
		return this.showRestDays;
	}

	public void setActivityUuid(String activityUuid) {
		this.activityUuid = activityUuid;
	}

	public void setCoupon(Coupon coupon) {
		this.coupon = coupon;
	}

	public void setIsFreeActivation(int isFreeActivation) {
		this.isFreeActivation = isFreeActivation;
	}

	public void setPayimg(PayimgBean payimg) {
		this.payimg = payimg;
	}

	public void setProducts(List<ProductsBean> products) {
		this.products = products;
	}

	public void setPurchaseStatus(int purchaseStatus) {
		this.purchaseStatus = purchaseStatus;
	}

	public void setRemark(String remark) {
		this.remark = remark;
	}

	/**
	 * Accepts null; within this class only getReturnUrl reads the field, and it maps null to "".
	 */
	public void setReturnUrl(String returnUrl) {
		this.returnUrl = returnUrl;
	}

	public void setShowRechargeCard(boolean showRechargeCard) {
		this.showRechargeCard = showRechargeCard;
	}

	public void setShowRestDays(boolean showRestDays) {
		this.showRestDays = showRestDays;
	}

	/**
	 * Coupon record used both as PaymentBean's coupon and as a product's bestCoupon. Begin, end,
	 * create and use times stay strings with no parsing here, so their format is whatever was
	 * stored. Ids and ticket are longs.
	 */
	public static class Coupon implements Serializable {
		private String beginTime;
		private String createName;
		private String createTime;
		private String deviceUuid;
		private String endTime;
		private int grantType;
		/**
		 * Kept as an int, not a boolean, so getIsUsed hands back the raw code and callers decide
		 * what counts as used.
		 */
		private int isUsed;
		private double maxPrice;
		private String name;
		private long prizeId;
		private long prizeRecordId;
		private long promotionSeconds;
		private long ticket;
		private int type;
		private String useTime;
		private String userUuid;
		/**
		 * value is an int while maxPrice is a double; nothing here relates the two or checks
		 * either against a product price.
		 */
		private int value;

		public String getBeginTime() {
			return this.beginTime;
		}

		public String getCreateName() {
			return this.createName;
		}

		public String getCreateTime() {
			return this.createTime;
		}

		public String getDeviceUuid() {
			return this.deviceUuid;
		}

		public String getEndTime() {
			return this.endTime;
		}

		public int getGrantType() {
			return this.grantType;
		}

		public int getIsUsed() {
			return this.isUsed;
		}

		public double getMaxPrice() {
			return this.maxPrice;
		}

		public String getName() {
			return this.name;
		}

		public long getPrizeId() {
			return this.prizeId;
		}

		public long getPrizeRecordId() {
			return this.prizeRecordId;
		}

		public long getPromotionSeconds() {
			return this.promotionSeconds;
		}

		public long getTicket() {
			return this.ticket;
		}

		public int getType() {
			return this.type;
		}

		public String getUseTime() {
			return this.useTime;
		}

		public String getUserUuid() {
			return this.userUuid;
		}

		public int getValue() {
			return this.value;
		}

		public void setBeginTime(String beginTime) {
			this.beginTime = beginTime;
		}

		public void setCreateName(String createName) {
			this.createName = createName;
		}

		public void setCreateTime(String createTime) {
			this.createTime = createTime;
		}

		public void setDeviceUuid(String deviceUuid) {
			this.deviceUuid = deviceUuid;
		}

		public void setEndTime(String endTime) {
			this.endTime = endTime;
		}

		public void setGrantType(int grantType) {
			this.grantType = grantType;
		}

		public void setIsUsed(int isUsed) {
			this.isUsed = isUsed;
		}

		public void setMaxPrice(double maxPrice) {
			this.maxPrice = maxPrice;
		}

		public void setName(String name) {
			this.name = name;
		}

		public void setPrizeId(long prizeId) {
			this.prizeId = prizeId;
		}

		public void setPrizeRecordId(long prizeRecordId) {
			this.prizeRecordId = prizeRecordId;
		}

		public void setPromotionSeconds(long promotionSeconds) {
			this.promotionSeconds = promotionSeconds;
		}

		public void setTicket(long ticket) {
			this.ticket = ticket;
		}

		public void setType(int type) {
			this.type = type;
		}

		public void setUseTime(String useTime) {
			this.useTime = useTime;
		}

		public void setUserUuid(String userUuid) {
			this.userUuid = userUuid;
		}

		public void setValue(int value) {
			this.value = value;
		}
	}

	/**
	 * Image references plus x, y, w and h integers, stored as given with no unit, range or bounds
	 * checks, and zero until set.
	 */
	public static class PayimgBean implements Serializable {
		private int h;
		private String payBgimg;
		private String portraitImage;
		private String portraitImage2;
		private int w;
		private int x;
		private int y;

		public int getH() {
			return this.h;
		}

		public String getPayBgimg() {
			return this.payBgimg;
		}

		public String getPortraitImage() {
			return this.portraitImage;
		}

		public String getPortraitImage2() {
			return this.portraitImage2;
		}

		public int getW() {
			return this.w;
		}

		public int getX() {
			return this.x;
		}

		public int getY() {
			return this.y;
		}

		public void setH(int h) {
			this.h = h;
		}

		public void setPayBgimg(String payBgimg) {
			this.payBgimg = payBgimg;
		}

		public void setPortraitImage(String portraitImage) {
			this.portraitImage = portraitImage;
		}

		public void setPortraitImage2(String portraitImage2) {
			this.portraitImage2 = portraitImage2;
		}

		public void setW(int w) {
			this.w = w;
		}

		public void setX(int x) {
			this.x = x;
		}

		public void setY(int y) {
			this.y = y;
		}
	}

	/**
	 * One product entry. price and labelPrice are doubles, so sums built from them can carry
	 * binary rounding; for example, 0.1 + 0.2 yields 0.30000000000000004. priceDollar is a
	 * separate String that nothing here keeps in step with price.
	 */
	public static class ProductsBean implements Serializable {
		private String activityIconText;
		private String appImg;
		/**
		 * Same Coupon type as the offer-wide coupon; null when none was set.
		 */
		private Coupon bestCoupon;
		private String contentid;
		private String discountIconText;
		private int groupActiveCode;
		private int isRecommend;
		/**
		 * Exposed as isSelected() and setSelected(), so Java Beans introspection sees a property
		 * named selected, not isSelected.
		 */
		private boolean isSelected;
		/**
		 * labelPrice and price are stored independently; nothing here requires one to exceed the
		 * other or computes a discount from them.
		 */
		private double labelPrice;
		private boolean manualAdd;
		private String myProductId;
		private int payMethod;
		private double price;
		private String priceDollar;
		private String productDescription;
		private String productName;
		/**
		 * productid is the id PaymentPopupConfigBean.Data.getProductId prefers over its own
		 * productId when it is non-null and non-empty; nothing here ties it to myProductId.
		 */
		private String productid;
		private int purchaseType;
		private String remark;
		private int timeMark;

		/**
		 * Null becomes "" here and in getDiscountIconText, so views can show either value
		 * directly; an explicitly empty string looks the same as a missing one.
		 */
		public String getActivityIconText() {
			String activityIconText = this.activityIconText;
			return activityIconText == null ? "" : activityIconText;
		}

		public String getAppImg() {
			return this.appImg;
		}

		public Coupon getBestCoupon() {
			return this.bestCoupon;
		}

		public String getContentid() {
			return this.contentid;
		}

		public String getDiscountIconText() {
			String discountIconText = this.discountIconText;
			return discountIconText == null ? "" : discountIconText;
		}

		public int getGroupActiveCode() {
			return this.groupActiveCode;
		}

		public int getIsRecommend() {
			return this.isRecommend;
		}

		public double getLabelPrice() {
			return this.labelPrice;
		}

		public String getMyProductId() {
			return this.myProductId;
		}

		public int getPayMethod() {
			return this.payMethod;
		}

		public double getPrice() {
			return this.price;
		}

		public String getPriceDollar() {
			return this.priceDollar;
		}

		public String getProductDescription() {
			return this.productDescription;
		}

		public String getProductName() {
			return this.productName;
		}

		public String getProductid() {
			return this.productid;
		}

		public int getPurchaseType() {
			return this.purchaseType;
		}

		public String getRemark() {
			return this.remark;
		}

		public int getTimeMark() {
			return this.timeMark;
		}

		public boolean isManualAdd() {
			return this.manualAdd;
		}

		public boolean isSelected() {
			return this.isSelected;
		}

		public void setActivityIconText(String activityIconText) {
			this.activityIconText = activityIconText;
		}

		public void setAppImg(String appImg) {
			this.appImg = appImg;
		}

		public void setBestCoupon(Coupon bestCoupon) {
			this.bestCoupon = bestCoupon;
		}

		public void setContentid(String contentid) {
			this.contentid = contentid;
		}

		public void setDiscountIconText(String discountIconText) {
			this.discountIconText = discountIconText;
		}

		public void setGroupActiveCode(int groupActiveCode) {
			this.groupActiveCode = groupActiveCode;
		}

		public void setIsRecommend(int isRecommend) {
			this.isRecommend = isRecommend;
		}

		public void setLabelPrice(double labelPrice) {
			this.labelPrice = labelPrice;
		}

		public void setManualAdd(boolean manualAdd) {
			this.manualAdd = manualAdd;
		}

		public void setMyProductId(String myProductId) {
			this.myProductId = myProductId;
		}

		public void setPayMethod(int payMethod) {
			this.payMethod = payMethod;
		}

		public void setPrice(double price) {
			this.price = price;
		}

		public void setPriceDollar(String priceDollar) {
			this.priceDollar = priceDollar;
		}

		public void setProductDescription(String productDescription) {
			this.productDescription = productDescription;
		}

		public void setProductName(String productName) {
			this.productName = productName;
		}

		public void setProductid(String productid) {
			this.productid = productid;
		}

		public void setPurchaseType(int purchaseType) {
			this.purchaseType = purchaseType;
		}

		public void setRemark(String remark) {
			this.remark = remark;
		}

		/**
		 * Writes the isSelected field; the method name drops the extra is so it pairs with the
		 * isSelected() getter.
		 */
		public void setSelected(boolean isSelected) {
			this.isSelected = isSelected;
		}

		public void setTimeMark(int timeMark) {
			this.timeMark = timeMark;
		}
	}
}
