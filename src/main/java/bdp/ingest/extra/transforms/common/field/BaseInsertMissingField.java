package bdp.ingest.extra.transforms.common.field;

import bdp.ingest.api.transform.MapFunction;

import java.util.Map;

/**
 * Inserts the configured field name into the record.  If a file name is present, the file-label value
 * is read and used instead
 *
 * Required Transform Settings:
 *      label: String
 *          The value to place into the missing field
 *
 * Optional Transform Settings:
 *      file-label: String
 *          A specified field to pull data value from.  If provided and present in data, the value in this field
 *          will be used as the field name instead of label
 */
public abstract class BaseInsertMissingField<TInputType> implements MapFunction<TInputType> {

    public static final String LABEL_TAG = "label";
    public static final String FILE_NAME_TAG = "file-label";

    /**
     * Name of the record field holding the file name; "file-label" overrides it.
     */
    protected String fileNameField = "parsers.file.name";
    protected String fileName;
    protected String label;

    @Override
    public MapFunction<TInputType> setConfig(final Map map) {
        if(map.containsKey(LABEL_TAG)){
            // The cast requires a String value; any other type throws ClassCastException. A null
            // value is accepted as a null label.
            label = (String)map.get(LABEL_TAG);
        } else {
            throw new IllegalStateException("Label Missing From Config (" + LABEL_TAG + ")");
        }

        if(map.containsKey(FILE_NAME_TAG)){
            fileNameField = (String)map.get(FILE_NAME_TAG);
        }

        return this;
    }
}
