/*
 * Starts log4j socket receivers for the socket appenders and receivers declared in workspace files
 * named log4j.xml. Each file is parsed to DOM, and XPath queries select the appender and plugin
 * elements and their param values. Each matching element yields a receiver named after its kind
 * and port. Receivers are shared across files through nameToReceiverMap and reference counted,
 * while resToReceiverSetMap records the receivers each file holds. On a change the file's
 * references are released, the file is parsed again, and only then are receivers left unreferenced
 * stopped. All this state is static, so every instance shares it.
 */
package vallador.oxfstudio.eclipse.monitor.log4j.view;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.Collection;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import vallador.oxfstudio.eclipse.OXFAppPlugin;
import vallador.oxfstudio.eclipse.resources.FileVisitor;

import org.apache.log4j.Level;
import org.apache.log4j.LogManager;
import org.apache.log4j.net.SocketHubReceiver;
import org.apache.log4j.net.SocketReceiver;
import org.apache.log4j.plugins.Plugin;
import org.apache.log4j.plugins.PluginRegistry;
import org.apache.log4j.plugins.Receiver;
import org.apache.log4j.spi.LoggerRepository;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IResourceChangeListener;
import org.eclipse.core.resources.IResourceDeltaVisitor;
import org.eclipse.core.resources.IResourceProxy;
import org.eclipse.core.resources.IResourceProxyVisitor;
import org.eclipse.core.runtime.CoreException;
import net.sf.saxon.dom.DocumentWrapper;
import net.sf.saxon.om.Navigator;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.om.SequenceIterator;
import net.sf.saxon.xpath.StandaloneContext;
import net.sf.saxon.xpath.XPathEvaluator;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.xpath.XPathExpressionImpl;
import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.xml.sax.SAXException;

class Log4jConfigVisitor extends FileVisitor implements IResourceProxyVisitor, IResourceDeltaVisitor, IResourceChangeListener {
  private static final String LOG4J_CFG_NAME = "log4j.xml";

  /**
   * Namespace URI of log4j configuration documents; it is bound to the prefix below in the XPath
   * context and passed to each Saxon document wrapper.
   */
  private final static String log4jNS = "http://jakarta.apache.org/log4j/";
  private final static String log4jPrefix = "l";
  //
  // Relative to a SocketAppender node
  //
  private final static String rmtHstPth = "./*[local-name()='param'][@name='RemoteHost']/@value";
  //
  // Relative to a socket appender or plugin node
  //
  private final static String hostPath = "./*[local-name()='param'][@name='Host']/@value";
  //
  // Relative to a socket appender or plugin node
  //
  private final static String rcnctDlayPath = "./*[local-name()='param'][@name='ReconnectionDelay']/@value";
  //
  // Relative to a socket appender or plugin node
  //
  private final static String thrshHldPath = "./*[local-name()='param'][@name='Threshold']/@value";
  //
  // Relative to a socket appender or plugin node
  //
  private final static String portPath = "./*[local-name()='param'][@name='Port']/@value";
  //
  // Nodes that we're interested in
  //
  private final static String scktItemPth = "/*[local-name()='configuration']/*[local-name()='appender' or local-name()='plugin']";

  /**
   * Orders receivers by name, so a TreeSet built with it treats two receivers with the same name
   * as one entry; a null receiver sorts as an empty name.
   */
  private static class ReceiverComparator implements Comparator {
    ReceiverComparator() {
    }

    public int compare(Object lhs,
                       Object rhs) {   // Sort on the basis of receiver name
      Receiver lhsItem = (Receiver) lhs;
      Receiver rhsItem = (Receiver) rhs;
      String lhsName = lhsItem == null ? "" : lhsItem.getName();
      String rhsName = rhsItem == null ? "" : rhsItem.getName();
      int ret = lhsName.compareTo(rhsName);
      return ret;
    }
  }

  /**
   * Orders resources by their string form, which is how resToReceiverSetMap finds a file's entry;
   * null sorts as an empty string.
   */
  private static class FileComparator implements Comparator {
    FileComparator() {
    }

    public int compare(Object lhs,
                       Object rhs) {   // Sort on the basis of file name
      IResource lhsItem = (IResource) lhs;
      IResource rhsItem = (IResource) rhs;
      String lhsName = lhsItem == null ? "" : lhsItem.toString();
      String rhsName = rhsItem == null ? "" : rhsItem.toString();
      int ret = lhsName.compareTo(rhsName);
      return ret;
    }
  }

  /**
   * Plugin with a manual use count: the count is the number of config files currently listing the
   * receiver, and purgeRefs stops it once the count is no longer positive. addRef and release
   * return the count as it was before the change.
   */
  private interface RefCounted extends Plugin {
    int addRef();
    int release();
    int getRefCount();
  }

  private static class SocketReceiverEx extends SocketReceiver implements RefCounted {
    /**
     * Starts at 1 for the file whose parse creates it; later files add to it through addRef.
     */
    int refCount = 1;
    /**
     * Sets port, name and the registry's logger repository only; activateOptions is called later,
     * after the plugin has been registered.
     */
    SocketReceiverEx(int port,
                     String name,
                     PluginRegistry registry) {
      setPort(port);
      setName(name);
      LoggerRepository lr = registry.getLoggerRepository();
      setLoggerRepository(lr);
    }

    public int addRef() {
      return refCount++;
    }

    public int release() {
      return refCount--;
    }

    public int getRefCount() {
      return refCount;
    }
  }

  private static class SocketHubReceiverEx extends SocketHubReceiver implements RefCounted {
    int refCount = 1;
    SocketHubReceiverEx(InetAddress host,
                        int port,
                        String name,
                        PluginRegistry registry) {
      String shst = host.getHostAddress();
      setHost(shst);
      setPort(port);
      setName(name);
      LoggerRepository lr = registry.getLoggerRepository();
      setLoggerRepository(lr);
    }

    public int addRef() {
      return refCount++;
    }

    public int release() {
      return refCount--;
    }

    public int getRefCount() {
      return refCount;
    }
  }

  private static final FileComparator fileComparator = new FileComparator();
  /**
   * Maps each config file to the set of receivers it declares; the set is ordered by receiver
   * name, so each name appears at most once per file.
   */
  private final static TreeMap /*IFile, TreeSet<Receiver>*/ resToReceiverSetMap = new TreeMap(fileComparator);
  /**
   * One receiver per name, such as socketreceiver4560, shared by every file that declares that
   * port; entries leave this map only through purgeRefs.
   */
  private final static TreeMap /*(String name, RefCounted)*/ nameToReceiverMap = new TreeMap();
  /**
   * Null if the parser could not be created; that failure is logged in the static block.
   */
  private final static DocumentBuilder docBuilder;
  private final static PluginRegistry pluginRegistry;
  /**
   * Reused for every file's evaluator; its configuration also backs each DocumentWrapper.
   */
  private static final StandaloneContext staticContext = new StandaloneContext();
  private static final ReceiverComparator receiverComparator = new ReceiverComparator();

  static {
    staticContext.declareNamespace(log4jPrefix,log4jNS);
    LoggerRepository lgrRepos = LogManager.getLoggerRepository();
    // Receivers are registered with a registry tied to the global log4j repository, so the events
    // they receive go to this process's loggers.
    pluginRegistry = new PluginRegistry(lgrRepos);
    DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
    // Needed so elements keep their namespace and local names when wrapped for XPath.
    dbf.setNamespaceAware(true);
    // Don't resolve external entities nor load the DTD (log4j.dtd) of the parsed configuration files
    try {
      dbf.setFeature("http://xml.org/sax/features/external-general-entities",false);
      dbf.setFeature("http://xml.org/sax/features/external-parameter-entities",false);
      dbf.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd",false);
    }
    catch(ParserConfigurationException e) {
      // Parser doesn't support these features; keep its defaults
    }
    DocumentBuilder db;
    try {
      // On failure docBuilder stays null and the error is logged once here.
      db = dbf.newDocumentBuilder();
    }
    catch(ParserConfigurationException e) {
      OXFAppPlugin.log(e,null);
      db = null;
    }
    docBuilder = db;
  }

  Log4jConfigVisitor() {
  }

  /**
   * Creates the file's set on first use. A receiver that is already present is not added twice;
   * returns whether it was added.
   */
  private static boolean addReceiverToFileSet(IFile f,Receiver r) {
    TreeSet set = (TreeSet) resToReceiverSetMap.get(f);
    if (set == null) {
      set = new TreeSet(receiverComparator);
      resToReceiverSetMap.put(f,set);
    }
    // A receiver whose name is already in the set is not added and false is returned; callers use
    // that to avoid counting the same file twice.
    return set.add(r);
  }

  /**
   * Returns the resource as a file only when it is a file named log4j.xml ignoring case, e.g.
   * Log4J.XML passes and log4j.properties gives null; folders and projects give null.
   */
  protected IFile resToFile(IResource res) {
    IFile ret;
    if (res.getType() == IResource.FILE) {
      String nm = res.getName();
      ret = nm.equalsIgnoreCase(LOG4J_CFG_NAME) ? (IFile) res : null;
    }
    else
      ret = null;
    return ret;
  }

  /**
   * Same test on a proxy; the resource is only requested from the proxy once the name matches.
   */
  protected IFile resToFile(IResourceProxy res) {
    IFile ret;
    if (res.getType() == IResource.FILE) {
      String nm = res.getName();
      ret = nm.equalsIgnoreCase(LOG4J_CFG_NAME) ? (IFile) res.requestResource() : null;
    }
    else
      ret = null;
    return ret;
  }

  /**
   * Detaches a file from its receivers: the file's entry is removed and each receiver's count
   * drops by one, but nothing is stopped here. The set is returned, or null if the file had none,
   * so the caller can purge after any re-parse has restored references.
   */
  private static Collection removeRefsFromRes(IResource res) {
    Set ret = (Set) resToReceiverSetMap.remove(res);
    if (ret != null) {
      for(Iterator iter = ret.iterator();iter.hasNext();) {
        RefCounted refCntd = (RefCounted) iter.next();
        refCntd.release();
      }
      return ret;
    }
    else
      return ret;
  }

  /**
   * Stops and forgets each receiver in the collection whose count has reached zero or below;
   * receivers still counted by another file, or re-added by a re-parse, keep running. Null does
   * nothing.
   */
  private static void purgeRefs(Collection refCntdSet) {
    if (refCntdSet != null) {
      for(Iterator iter = refCntdSet.iterator();iter.hasNext();) {
        RefCounted rc = (RefCounted) iter.next();
        if (rc.getRefCount() > 0)
          continue;
        String nm = rc.getName();
        // Dropped from the map as well, so a later declaration of that port creates a fresh
        // receiver.
        nameToReceiverMap.remove(nm);
        pluginRegistry.stopPlugin(nm);
      }
    }
  }

  /**
   * Evaluates the path relative to the node and parses the value as a decimal int, e.g. "4560"
   * gives 4560. Gives null when the param is absent; a non-numeric value throws
   * NumberFormatException, which ends processing of the whole file.
   */
  private static Integer getIntAttrib(NodeInfo ni,
                                      XPathExpressionImpl xpth) throws XPathException,NumberFormatException {
    Integer ret = null;
    xpth.setContextNode(ni);
    Attr attr = (Attr) xpth.evaluateSingle();
    if (attr != null) {
      String sport = attr.getValue();
      ret = new Integer(sport);
    }
    return ret;
  }

  private static InetAddress getLocalHost() throws SocketException,UnknownHostException {
    Enumeration intfs = NetworkInterface.getNetworkInterfaces();
    byte[] retAddr = null;
    intfs : while(intfs.hasMoreElements()) {
                                          NetworkInterface intf = (NetworkInterface) intfs.nextElement();
                                          for(Enumeration addrsses = intf.getInetAddresses();addrsses.hasMoreElements();) {
                                                                                                     InetAddress addrs = (InetAddress) addrsses.nextElement();
                                                                                                     if (! addrs.isLoopbackAddress())
                                                                                                       continue;
                                                                                                     byte[] addrsByts = addrs.getAddress();
                                                                                                     // Take the first loopback address, but prefer an IPv4 one over IPv6
                                                                                                     if (retAddr == null || (retAddr.length == 16 && addrsByts.length == 4)) {
                                                                                                       retAddr = addrsByts;
                                                                                                       if (retAddr.length == 4)
                                                                                                         break intfs;
                                                                                                     }
                                                                                                   }
                                        }
    InetAddress ret;
    if (retAddr == null)
      ret = InetAddress.getLocalHost();
    else
      ret = InetAddress.getByAddress(retAddr);
    return ret;
  }

  /**
   * Resolves the host param: the literal localhost in any case maps to the loopback chosen by
   * getLocalHost, any other value goes through InetAddress.getByName, and a missing param gives
   * null.
   */
  private static InetAddress getHostAttrib(NodeInfo ni,
                                           XPathExpressionImpl xpth) throws XPathException,UnknownHostException,SocketException {
    InetAddress ret = null;
    xpth.setContextNode(ni);
    Attr hstAttr = (Attr) xpth.evaluateSingle();
    if (hstAttr != null) {
      String strHst = hstAttr.getValue();
      ret = "localhost".equalsIgnoreCase(strHst) ? getLocalHost() : InetAddress.getByName(strHst);
    }
    return ret;
  }

  /**
   * Level.toLevel maps an unrecognised name to DEBUG, so a misspelt Threshold yields DEBUG rather
   * than an error; null only when the param is absent.
   */
  private static Level getLevelAttrib(NodeInfo ni,
                                      XPathExpressionImpl xpth) throws XPathException {
    Level ret = null;
    xpth.setContextNode(ni);
    Attr attr = (Attr) xpth.evaluateSingle();
    if (attr != null) {
      String strLvl = attr.getValue();
      ret = Level.toLevel(strLvl);
    }
    return ret;
  }

  /**
   * Ensures a SocketReceiver listens on the item's Port; items without a Port are ignored. The
   * name is socketreceiver plus the port, so two files declaring port 4560 share
   * socketreceiver4560 with a count of 2. A new receiver is recorded for the file, put in the name
   * map, registered, and only then activated.
   */
  private static void procSocketReceiver(NodeInfo ni,
                                         XPathExpressionImpl portX,
                                         XPathExpressionImpl thrshHldX,
                                         IFile file,
                                         TreeSet rcvrsForFile) throws XPathException {
    Integer prtObj = getIntAttrib(ni,portX);
    if (prtObj != null) {
      int prt = prtObj.intValue();
      String name = "socketreceiver" + prt;
      RefCounted rc = (RefCounted) nameToReceiverMap.get(name);
      if (rc == null) {
        SocketReceiverEx sre = new SocketReceiverEx(prt,name,pluginRegistry);
        // Null when called for a SocketAppender, whose Threshold is not applied to the receiver.
        if (thrshHldX != null) {
          Level lvl = getLevelAttrib(ni,thrshHldX);
          if (lvl != null)
            sre.setThreshold(lvl);
        }
        addReceiverToFileSet(file,sre);
        nameToReceiverMap.put(name,sre);
        pluginRegistry.addPlugin(sre);
        sre.activateOptions();
      }
      else {
        // Already running for this port: record it for this file and count one more user, unless
        // the file already lists it.
        if (rcvrsForFile == null || ! rcvrsForFile.contains(rc))
          if (addReceiverToFileSet(file,(Receiver) rc))
            rc.addRef();
      }
    }
  }

  /**
   * A SocketAppender only gets a receiver when its RemoteHost resolves to an address bound to a
   * local interface, so it is sending to this machine; the receiver then listens on the appender's
   * Port. Appenders without RemoteHost, or sending elsewhere, are skipped.
   */
  private static void procSocketAppender(NodeInfo ni,
                                         XPathExpressionImpl hostX,
                                         XPathExpressionImpl portX,
                                         IFile file,
                                         TreeSet rcvrsForFile) throws XPathException,IOException {
    InetAddress hst = getHostAttrib(ni,hostX);
    if (hst != null && NetworkInterface.getByInetAddress(hst) != null)
      procSocketReceiver(ni,portX,null,file,rcvrsForFile);
  }

  /**
   * Like procSocketReceiver, but for a SocketHubReceiver, which connects out to host and port; a
   * null host means this machine's loopback. The name uses the port alone, so
   * sockethubreceiver4560 is shared whatever host each file gives, and the host, delay and
   * threshold of the file that created it are the ones used.
   */
  private static void procSocketHubItem(NodeInfo ni,
                                        InetAddress host,
                                        XPathExpressionImpl portX,
                                        XPathExpressionImpl rcnctDlayX,
                                        XPathExpressionImpl thrshHldX,
                                        IFile file,
                                        TreeSet rcvrsForFile) throws XPathException,UnknownHostException,SocketException {
    Integer prtObj = getIntAttrib(ni,portX);
    if (prtObj != null) {
      int prt = prtObj.intValue();
      InetAddress hst = host == null ? getLocalHost() : host;
      String name = "sockethubreceiver" + prt;
      RefCounted rc = (RefCounted) nameToReceiverMap.get(name);
      if (rc == null) {
        SocketHubReceiverEx sre = new SocketHubReceiverEx(hst,prt,name,pluginRegistry);
        int dlay = 10000;  // default reconnection delay
        // A ReconnectionDelay param such as 5000 replaces the default; without it 10000 is kept.
        if (rcnctDlayX != null) {
          Integer dlayObj = getIntAttrib(ni,rcnctDlayX);
          if (dlayObj != null)
            dlay = dlayObj.intValue();
        }
        sre.setReconnectionDelay(dlay);
        if (thrshHldX != null) {
          Level lvl = getLevelAttrib(ni,thrshHldX);
          if (lvl != null)
            sre.setThreshold(lvl);
        }
        addReceiverToFileSet(file,sre);
        nameToReceiverMap.put(name,sre);
        pluginRegistry.addPlugin(sre);
        sre.activateOptions();
      }
      else {
        if (rcvrsForFile == null || ! rcvrsForFile.contains(rc))
          if (addReceiverToFileSet(file,(Receiver) rc))
            rc.addRef();
      }
    }
  }

  /**
   * A SocketHubAppender serves events on its Port, so a hub receiver connects to it on the local
   * loopback with the default delay and no threshold.
   */
  private static void procSocketHubAppender(NodeInfo ni,
                                            XPathExpressionImpl portX,
                                            IFile file,
                                            TreeSet rcvrsForFile) throws XPathException,UnknownHostException,SocketException {
    procSocketHubItem(ni,null,portX,null,null,file,rcvrsForFile);
  }

  /**
   * Skipped when the Host param is absent; otherwise the resolved host is the one connected to.
   */
  private static void procSocketHubReceiver(NodeInfo ni,
                                            XPathExpressionImpl hostX,
                                            XPathExpressionImpl portX,
                                            XPathExpressionImpl rcnctDlayX,
                                            XPathExpressionImpl thrshHldX,
                                            IFile file,
                                            TreeSet rcvrsForFile) throws XPathException,UnknownHostException,SocketException {
    InetAddress hst = getHostAttrib(ni,hostX);
    if (hst != null)
      procSocketHubItem(ni,hst,portX,rcnctDlayX,thrshHldX,file,rcvrsForFile);
  }

  /**
   * Parses one config file and starts or shares a receiver for each socket item it declares.
   * Parse, read, XPath and non-numeric param failures are logged with the file, and the stream is
   * always closed.
   */
  private static void receiversFromFile(IFile file) {
    InputStream is = null;
    try {
      is = file.getContents();
      Document doc = docBuilder.parse(is);
      // Read once before the loop. After fileChanged removed the entry this is null, so every
      // existing receiver the file still declares is re-added and counted again.
      TreeSet rcvrsForFile = (TreeSet) resToReceiverSetMap.get(file);
      // Wraps the DOM for Saxon so the compiled expressions can run against it.
      DocumentWrapper dw = new DocumentWrapper(doc,log4jNS,staticContext.getConfiguration());

      XPathEvaluator xpeval = new XPathEvaluator(dw);
      xpeval.setStaticContext(staticContext);
      XPathExpressionImpl scktItemX = xpeval.createExpression(scktItemPth);
      XPathExpressionImpl rmtHstX = xpeval.createExpression(rmtHstPth);
      XPathExpressionImpl hstX = xpeval.createExpression(hostPath);
      XPathExpressionImpl portX = xpeval.createExpression(portPath);
      XPathExpressionImpl rcnctDlayX = xpeval.createExpression(rcnctDlayPath);
      XPathExpressionImpl thrshHldX = xpeval.createExpression(thrshHldPath);
      // Walks each appender and plugin element directly under the root configuration element and
      // dispatches on its class attribute; other classes are ignored.
      SequenceIterator iter = scktItemX.rawIterator();
      for(NodeInfo ni = (NodeInfo) iter.next();ni != null;ni = (NodeInfo) iter.next()) {
                                                                                        String nm = ni.getLocalPart();
                                                                                        // Any element that is not an appender is a plugin,
                                                                                        // since scktItemPth selects only those two names.
                                                                                        String cls = Navigator.getAttributeValue(ni,"","class");
                                                                                        if ("appender".equals(nm)) {
                                                                                          if ("org.apache.log4j.net.SocketAppender".equals(cls))
                                                                                            procSocketAppender(ni,rmtHstX,portX,file,rcvrsForFile);
                                                                                          else if ("org.apache.log4j.net.SocketHubAppender".equals(cls))
                                                                                                 procSocketHubAppender(ni,portX,file,rcvrsForFile);
                                                                                        }
                                                                                        else {
                                                                                          if ("org.apache.log4j.net.SocketReceiver".equals(cls))
                                                                                            procSocketReceiver(ni,portX,thrshHldX,file,rcvrsForFile);
                                                                                          else if ("org.apache.log4j.net.SocketHubReceiver".equals(cls))
                                                                                                 procSocketHubReceiver(ni,hstX,portX,rcnctDlayX,thrshHldX,file,rcvrsForFile);
                                                                                        }
                                                                                      }
    }
    catch(IOException e) {
      // Any failure stops the rest of the file; receivers already set up from earlier items stay
      // recorded and counted.
      String msg = file.toString();
      OXFAppPlugin.log(e,msg);
    }
    catch(SAXException e) {
      String msg = file.toString();
      OXFAppPlugin.log(e,msg);
    }
    catch(CoreException e) {
      String msg = file.toString();
      OXFAppPlugin.log(e,msg);
    }
    catch(XPathException e) {
      String msg = file.toString();
      OXFAppPlugin.log(e,msg);
    }
    catch(NumberFormatException e) {
      String msg = file.toString();
      OXFAppPlugin.log(e,msg);
    }
    finally {
      OXFAppPlugin.silentClose(is);
    }
  }

  /**
   * A new file only adds references, since nothing was recorded for it before.
   */
  protected void fileAdded(IFile f) {
    receiversFromFile(f);
  }

  /**
   * Order matters: releasing first lets the re-parse count still-declared receivers again, and
   * purging last stops only the receivers the new content no longer declares. An unchanged port
   * therefore keeps its running receiver. Example: one file with port 4560 goes from 1 to 0 on
   * release, back to 1 on re-parse, and survives the purge.
   */
  protected void fileChanged(IFile f) {
    Collection rcvrs = removeRefsFromRes(f);
    receiversFromFile(f);
    purgeRefs(rcvrs);
  }

  /**
   * Releases the file's references, then stops receivers that no other file still lists.
   */
  protected void fileRemoved(IFile f) {
    Collection rcvrs = removeRefsFromRes(f);
    purgeRefs(rcvrs);
  }

  /**
   * Parses the file like fileAdded; receivers already in its set are not counted again.
   */
  protected void visitFile(IFile f) {
    receiversFromFile(f);
  }

  protected void processChanges() {
  }
}
