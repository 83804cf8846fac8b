package com.bosch.measuringmaster.utils;

/**
 * Interface that provides the meta data constants targets required from the
 * meta data events received from the devices.
 * 
 */
public interface MetaDataConstants {
	
	/** Display setting item ID for Bit Mask positions */
	public static final int EN_DISPLAY_SETTING_BIT_MASK_DISPLAY_IN_DEG_F = 0x01;
	/**
	 * Every bit mask below is 0x01 and every number position is 0, so no two settings differ in
	 * value. They cannot tell settings apart by value alone.
	 */
	public static final int EN_DISPLAY_SETTING_BIT_MASK_HOT_SPOT_ENABLED = 0x01;
	public static final int EN_DISPLAY_SETTING_BIT_MASK_CENTER_SPOT_ENABLED = 0x01;
	public static final int EN_DISPLAY_SETTING_BIT_MASK_COLD_SPOT_ENABLED = 0x01;
	
	/** Display setting item ID for Number positions */
	
	public static final int EN_DISPLAY_SETTING_NUMBER_DISPLAY_IN_DEG_F = 0x00;
	/**
	 * These are all 0, the same value as the DISPLAY_IN_DEG_F position.
	 */
	public static final int EN_DISPLAY_SETTING_NUMBER_HOT_SPOT_ENABLED = 0x00;
	public static final int EN_DISPLAY_SETTING_NUMBER_CENTER_SPOT_ENABLED = 0x00;
	public static final int EN_DISPLAY_SETTING_NUMBER_COLD_SPOT_ENABLED = 0x00;
	
	/** 
	 * Bitmasks for the metaData positions.
	 */
	public static final int EN_DISPLAY_SETTING_BITMASK_TEMPSCALE_AUTO = 0x01;
	/**
	 * All of these share the mask 0x01 used by the display settings above.
	 */
	public static final int EN_DISPLAY_SETTING_BITMASK_VISCAM_COLOR = 0x01;
	public static final int EN_DISPLAY_SETTING_BITMASK_COLD_SEEKER = 0x01;
	public static final int EN_DISPLAY_SETTING_BITMASK_HOT_COLD_SEEKER = 0x01;
	public static final int EN_DISPLAY_SETTING_BITMASK_HOT_SEEKER = 0x01;
	public static final int EN_DISPLAY_SETTING_BITMASK_PICINPIC_ENABLED = 0x01;
	public static final int EN_DISPLAY_SETTING_BITMASK_ALPHA_ENABLED = 0x01;

	/**
	 * Number Positions of the corresponding data of display for  
	 * metaData parameters.
	 */
	public static final int EN_DISPLAY_SETTING_NUMBER_TEMPSCALE_AUTO = 0;
	/**
	 * All of these share position 0.
	 */
	public static final int EN_DISPLAY_SETTING_NUMBER_VISCAM_COLOR = 0;
	public static final int EN_DISPLAY_SETTING_NUMBER_COLD_SEEKER = 0;
	public static final int EN_DISPLAY_SETTING_NUMBER_HOT_SEEKER = 0;
	public static final int EN_DISPLAY_SETTING_NUMBER_PICINPIC_ENABLED = 0;
	public static final int EN_DISPLAY_SETTING_NUMBER_ALPHA_ENABLED = 0;
}
