package vallador.oxfstudio.eclipse.xml.util;

import org.apache.xmlbeans.SchemaType;
import org.apache.xmlbeans.SchemaTypeSystem;

/**
 * Serves the compiled schema of one kind of document: its type system, its global and document
 * types, and the type names the editor's pieces can report.
 */
public interface SchemaFactory {
	public SchemaType[] getSchemaTypes();
	public SchemaType[] getDocTypes();
	public SchemaTypeSystem getTypeSystem();
	public String[] getTypes();
}
