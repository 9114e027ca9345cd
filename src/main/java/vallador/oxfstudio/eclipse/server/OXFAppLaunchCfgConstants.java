/*
 * Holds the ids, attribute keys, preference key and error codes shared by the container launch
 * code. The error codes are passed as status codes to J2EEContainer.abort, and
 * ATTR_J2EE_CONTAINER_LOC_ID is the launch configuration key LaunchUtil reads for a container's
 * location.
 */
package vallador.oxfstudio.eclipse.server;

public class OXFAppLaunchCfgConstants
    {
    public static final String ID_OXF_APPLICATION = "vallador.oxfstudio.eclipse.ui.OXFAppLaunchConfigurationDelegate2";

    public static final String ID_DEFAULT_CONTAINER = "vallador.oxfstudio.eclipse.container.default";

    public static final String ID_OXF_RUNTIME = "vallador.oxfstudio.eclipse.oxfruntime";

    public static final String CFG_ELEMENT_ID = "vallador.oxfstudio.eclipse.container";

    /**
     * Launch attribute key whose presence marks a launch as a container launch for
     * J2EEContainerManager.
     */
    public static final String J2EE_CONTAINER_ID = "vallador.oxfstudio.eclipse.j2ee_container_id";

    public static final String ATTR_J2EE_CONTAINER_ID = "j2eeContainerID";

    public static final String ATTR_J2EE_CONTAINER_LOC_ID = "j2eeContainerLocID";

    public static final int ERR_CONTAINER_ADAPTER_DOES_NOT_EXIST = 15;

    public static final int ERR_CONTAINER_MAIN_CLASS_NOT_DEFINED = 16;

    public static final int ERR_J2EE_CONTAINER_ID_NOT_DEFINED = 17;

    public static final int ERR_VM_RUNNER_DOES_NOT_EXIST = 18;

    public static final int ERR_CONFIG_FOLDER_CONFLICT = 19;

    public static final int ERR_CONTAINER_PORT_IN_USE = 20;

    /**
     * Preference key holding the default container id.
     */
    public static final String DEFAULT_CONTAINER_ID_KEY = "DEFAULT_CONTAINER_ID";

    private OXFAppLaunchCfgConstants()
        {
        super();
        }
    }
