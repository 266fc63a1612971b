package com.belsaria.modbus;

/**
 * Identification data storing class.
 */
public class ModbusIdentResp {

	/**
	 * Every field holds an empty string after init, never null, until a reply sets it.
	 */
	private String 	vendorName;
	private String 	productCode;
	private String 	majorMinorRevision;
	private String 	vendorUrl;
	private String 	productName;
	private String 	modelName;
	private String 	userApplicationName;

	/** Class initialization. */
	public ModbusIdentResp() {

		// init is final, so a subclass cannot change what runs here before its own constructor
		// body.
		init();
	}

	/** Initialize all identification parameters. */
	protected final void init() {

		// An empty string marks an object the device did not report.
		vendorName          = "";
		modelName             = "";
		productCode           = "";
		productName           = "";
		vendorUrl           = "";
		userApplicationName = "";
		majorMinorRevision  = "";
	}

	/** Get MajorMinorRevision identification.
	 * @return String with MajorMinorRevision name.
	 */
	public String getMajorMinorRevision() {
		return majorMinorRevision;
	}

	/** Set MajorMinorRevision identification.
	 * @param majorMinorRevision Object name.
	 */
	protected void setMajorMinorRevision(String majorMinorRevision) {
		// Setters are protected, so code outside the package and its subclasses only reads;
		// ModbusIdent fills the values from the same package.
		this.majorMinorRevision = majorMinorRevision;
	}

	/** Get Model name identification.
	 * @return String with Model name.
	 */
	public String getModelName() {
		return modelName;
	}

	/** Set Model name identification.
	 * @param modelName Object name.
	 */
	protected void setModelName(String modelName) {
		this.modelName = modelName;
	}

	/** Get Product Code identification.
	 * @return String with Product Code.
	 */
	public String getProductCode() {
		return productCode;
	}

	/** Set Product Code identification.
	 * @param productCode Object code.
	 */
	protected void setProductCode(String productCode) {
		this.productCode = productCode;
	}

	/** Get Product name identification.
	 * @return String with Product name.
	 */
	public String getProductName() {
		return productName;
	}

	/** Set Product name identification.
	 * @param productName Object name.
	 */
	protected void setProductName(String productName) {
		this.productName = productName;
	}

	/** Get User Application name identification.
	 * @return String with User Application name.
	 */
	public String getUserApplicationName() {
		return userApplicationName;
	}

	/** Set User Application name identification.
	 * @param userApplicationName Object name.
	 */
	protected void setUserApplicationName(String userApplicationName) {
		this.userApplicationName = userApplicationName;
	}

	/** Get Vendor name identification.
	 * @return String with Vendor name.
	 */
	public String getVendorName() {
		return vendorName;
	}

	/** Set Vendor name identification.
	 * @param vendorName Object name.
	 */
	protected void setVendorName(String vendorName) {
		this.vendorName = vendorName;
	}

	/** Get Vendor URL Code identification.
	 * @return String with Vendor URL Code.
	 */
	public String getVendorUrl() {
		return vendorUrl;
	}

	/** Set Vendor URL identification.
	 * @param vendorUrl Object code.
	 */
	protected void setVendorUrl(String vendorUrl) {
		this.vendorUrl = vendorUrl;
	}
}
