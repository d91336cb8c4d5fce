package calbevex.bean;

/**
 * Conversion failure that carries the CALBEVEXBean it came from. That bean can be replaced after
 * construction.
 */
class ConversionException extends Exception {
	private CALBEVEXBean source;
	
	public ConversionException(String msg, CALBEVEXBean source){
		super(msg);
		this.source = source;
	}

	/**
	 * @return the source
	 */
	public CALBEVEXBean getSource() {
		return source;
	}

	/**
	 * @param source the source to set
	 */
	public void setSource(CALBEVEXBean source) {
		this.source = source;
	}
}
