/*
 * Adapts projects to an IXDCPropertyProvider only when the running Eclipse product's id equals
 * Activator.SAT_PRODUCT_ID. Any other object, adapter type or product gets null. getAdapter
 * creates one SATXDCPropertyProvider lazily and shares it across all projects, while getProvider
 * builds a new one on every call.
 */
package org.eclipse.rtsc.xdctools.adapter.satplugin;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.IAdapterFactory;
import org.eclipse.core.runtime.IProduct;
import org.eclipse.core.runtime.Platform;
import org.eclipse.rtsc.builddefinitions.xdc.properties.IXDCPropertyProvider;

/**
 *
 * Adapter factory providing the SAT XDC property provider for projects
 *
 */
public class RTSCAdapterFactory implements IAdapterFactory {
    private static IXDCPropertyProvider provider;

    /*
     * (non-Javadoc)
     *
     * @see
     * org.eclipse.core.runtime.IAdapterFactory#getAdapter(java.lang.Object,
     * java.lang.Class)
     */
    public Object getAdapter(Object adaptableObject, Class adapterType) {
        if (!(adaptableObject instanceof IProject)) {
            return null;
        }

        IProduct product = Platform.getProduct();
        // Platform.getProduct() returns null when no product is running, and the resulting null id
        // then fails the product check.
        String id = product == null ? null : product.getId();

        if (adapterType == IXDCPropertyProvider.class) {
            if (Activator.SAT_PRODUCT_ID.equals(id)) {
                if (provider == null) {
                    provider = new SATXDCPropertyProvider();
                }
                return provider;
            }
        }
        return null;
    }

    /*
     * (non-Javadoc)
     *
     * @see org.eclipse.core.runtime.IAdapterFactory#getAdapterList()
     */
    public Class<?>[] getAdapterList() {
        return new Class[] {IXDCPropertyProvider.class};
    }

    public IXDCPropertyProvider getProvider(IProject project) {
        return new SATXDCPropertyProvider();
    }

}
