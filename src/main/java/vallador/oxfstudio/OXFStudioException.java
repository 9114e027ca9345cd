package vallador.oxfstudio;

/**
 * A failure of an OXF Studio operation, carrying its cause.
 */
public class OXFStudioException extends Exception {

	public OXFStudioException(String msg, Throwable cause) {
		super(msg, cause);
	}

}
