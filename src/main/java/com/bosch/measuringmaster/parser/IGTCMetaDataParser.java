package com.bosch.measuringmaster.parser;

import com.bosch.measuringmaster.model.GTCMetaDataContainer;

/**
 * This class providing functionality to parse Mass Storage meta data.
 */
public interface IGTCMetaDataParser {

    /**
     * Returns the raw meta data block that parseMetaDataBytes decodes field by field.
     */
    byte[] readMetaDataBytes(final byte[] pdata);

    GTCMetaDataContainer parseMetaDataBytes(final byte[] pdata);


}
