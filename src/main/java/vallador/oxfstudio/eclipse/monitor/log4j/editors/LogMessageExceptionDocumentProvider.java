/*
 * Provides a single lazily created provider of exception documents. instance() builds it on the
 * first call, and the constructor records itself as that instance.
 */
package vallador.oxfstudio.eclipse.monitor.log4j.editors;

class LogMessageExceptionDocumentProvider 
    extends AbstractLogMessageDocumentProvider
{
    
    private static LogMessageExceptionDocumentProvider theInstance;
    
    static LogMessageExceptionDocumentProvider instance()
    {
        if (theInstance == null) {
            theInstance = new LogMessageExceptionDocumentProvider();
        }
        return theInstance;
    }
    
    LogMessageExceptionDocumentProvider() {
        // Fails when assertions are on and a second provider is built, since that would replace
        // the instance already shared through instance().
        assert theInstance == null;
        theInstance = this;
    }

    AbstractLogMessageDocument doCreateDocument() 
    {
        LogMessageExceptionDocument ret = new LogMessageExceptionDocument();
        return ret;
    }

}
