package vallador.oxfstudio.eclipse.monitor.log4j.editors;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import vallador.oxfstudio.eclipse.OXFAppPlugin;
import vallador.oxfstudio.eclipse.xml.util.SchemaFactory;
import vallador.oxfstudio.eclipse.xml.util.SchemaUtil;

import org.apache.xmlbeans.SchemaType;
import org.apache.xmlbeans.SchemaTypeSystem;
import org.apache.xmlbeans.XmlBeans;
import org.apache.xmlbeans.XmlException;
import org.apache.xmlbeans.XmlObject;

/**
 * A singleton factory for vending SchemaTypes relating to Log4J config
 * files.
 */

public class ConfigDocSchemaFactory 
    implements SchemaFactory
{
    
    /**
     * The type system from which XMLObject types are vended.
     */
    
    private static final SchemaTypeSystem loader;
    
    /**
     * Schema types of the compiled Log4J schema.
     */
    
    private static final ArrayList schemaTypes = new ArrayList();
    
    /**
     * Document types of the compiled Log4J schema.
     */
    
    private static final ArrayList docTypes = new ArrayList();
    
    /**
     * Assigned types for partitioning a Log4J config document.
     */

    private static final List partitionTypes;

    /**
     * A static initializer block, for initializing all member variables.
     */
    
    static {
        // Loading or compiling the schema may fail. The error is logged rather than thrown, so the
        // class still initializes, with a null type system and empty type lists.
        SchemaTypeSystem localTypeSystem = null;
        ArrayList parr = new ArrayList();
        InputStream[] streamArray = null;
        try {
            Class thisClass = ConfigDocSchemaFactory.class;
            InputStream[] streams = new InputStream[] {
                thisClass.getResourceAsStream("/schema/src/log4j.xsd")
                };
            // Kept outside the try so the finally block can close the stream even when compiling
            // fails.
            streamArray = streams;
            XmlObject[] schemas = SchemaUtil.readSchemaDocs(streams);
            SchemaTypeSystem sts = XmlBeans.getBuiltinTypeSystem();
            localTypeSystem = XmlBeans.compileXsd(schemas, sts, null);
            SchemaUtil.getTypes(localTypeSystem, docTypes, schemaTypes, parr);
        } catch (IOException e) {
            OXFAppPlugin.log(e, null);
        } catch (XmlException e) {
            OXFAppPlugin.log(e, null);
        } finally {
            // The finally block gives each static final field its single assignment on every path.
            // The singleton is created whether or not the schema compiled.
            loader = localTypeSystem;
            instance = new ConfigDocSchemaFactory();
            // Callers cannot change the partition list through this view.
            partitionTypes = Collections.unmodifiableList(parr);
            if (streamArray != null) {
                for (int i = 0; i < streamArray.length; i++) {
                    OXFAppPlugin.silentClose(streamArray[i]);
                }
            }
        }
    }
    
    /**
     * A convenience method for converting a list to an array.
     * 
     * @param c a collection of objects.
     * @return a corresponding array of objects.
     */
    
    private static SchemaType[] toArray(Collection c)
    {
        // A new array on every call, so callers cannot alter the shared static lists.
        SchemaType[] ret = new SchemaType[c.size()];
        c.toArray(ret);
        return ret;
    }


    private ConfigDocSchemaFactory() {}
    
    /**
     * The singleton instance of this factory.
     */

    public static final ConfigDocSchemaFactory instance;

    /**
     * Returns the schema types of the compiled Log4J schema.
     * 
     * @return an array of Schema Types.
     */
    
    public SchemaType[] getSchemaTypes()
    {
        return toArray(schemaTypes);
    }

    /**
     * Returns the types associated with docTypes.
     * 
     * @return an array of Doc Types.
     */
    
    public SchemaType[] getDocTypes()
    {
        return toArray(docTypes);
    }

    /**
     * Null if the schema failed to load or compile.
     */
    public SchemaTypeSystem getTypeSystem()
    {
        return loader;
    }
    
    /** 
     * Returns an array of Strings naming the types used to partition
     * a Log4J config document.
     * 
     * @return An array of Strings naming the partition types.
     */
    
    public String[] getTypes()
    {
        // A fresh copy each time; empty if initialization failed.
        String[] ret = new String[partitionTypes.size()];
        partitionTypes.toArray(ret);
        return ret;
    }

}
