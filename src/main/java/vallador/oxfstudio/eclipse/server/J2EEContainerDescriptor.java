/*
 * Immutable value describing one container type: its id, display label and whether the user must
 * give an install location. Equality and ordering both use all three fields, ordering by id, then
 * label, then the location flag. J2EEContainerManager keys a TreeMap with descriptors, so this
 * ordering decides which descriptors it treats as the same key.
 */
package vallador.oxfstudio.eclipse.server;

import vallador.oxfstudio.eclipse.OXFAppPlugin;

public class J2EEContainerDescriptor
implements Comparable
    {
    private final String id;
    private final String label;
    private final boolean locationRequired;

    public J2EEContainerDescriptor(
        final String i,
        final String lbl,
        final boolean locReq)
        {
        super();
        id = i;
        label = lbl;
        locationRequired = locReq;
        }

    public String getID()
        {
        return id;
        }

    public String getLabel()
        {
        return label;
        }

    public boolean isLocationRequired()
        {
        return locationRequired;
        }

    public boolean equals(
        final Object rhs)
        {
        boolean ret = (this == rhs);
        if ((!ret) && (rhs instanceof J2EEContainerDescriptor))
            {
            final J2EEContainerDescriptor rhsObj = (J2EEContainerDescriptor)rhs;
            ret = (OXFAppPlugin.safeEquals(id, rhsObj.id)) && (OXFAppPlugin.safeEquals(label, rhsObj.label));
            if (ret)
                ret = (locationRequired == rhsObj.locationRequired);
            }
        return ret;
        }

    public int compareTo(
        final Object rhs)
        {
        // Identical objects compare equal at once; otherwise the fields decide, id first.
        int ret = (this == rhs) ? 0 : 1;
        if (ret != 0)
            {
            final J2EEContainerDescriptor rhsObj = (J2EEContainerDescriptor)rhs;
            ret = OXFAppPlugin.safeCompare(id, rhsObj.id);
            if (ret == 0)
                {
                ret = OXFAppPlugin.safeCompare(label, rhsObj.label);
                if (ret == 0)
                    {
                    // With equal id and label, a descriptor that does not require a location sorts
                    // first; e.g. ("x","X",true) against ("x","X",false) gives 1.
                    if ((locationRequired) && (!rhsObj.locationRequired))
                        ret = 1;
                    else if ((!locationRequired) && (rhsObj.locationRequired))
                        ret = -1;
                    }
                }
            }
        return ret;
        }
    }
