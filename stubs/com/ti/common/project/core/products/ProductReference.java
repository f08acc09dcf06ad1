// Stand-in for TI's reference from a project to a product: type id and version, stored as <id>:<version>.
package com.ti.common.project.core.products;

import com.ti.common.project.core.Version;

public class ProductReference {

    public final String typeId;
    public final Version version;

    public ProductReference(IProduct product) {
        this(typeOf(product), product.getVersion());
    }

    private ProductReference(String typeId, Version version) {
        this.typeId = typeId;
        this.version = version;
    }

    private static String typeOf(IProduct product) {
        String folder = product.getLocation().lastSegment();
        return folder.substring(0, folder.lastIndexOf('_'));
    }

    /** The reference that toString gave. */
    public static ProductReference parse(String s) {
        int i = s.lastIndexOf(':');
        return new ProductReference(s.substring(0, i), Version.parse(s.substring(i + 1)));
    }

    public IProductType getType() {
        return ProductDiscoveryManager.INSTANCE.getProductType(typeId);
    }

    @Override
    public String toString() {
        return typeId + ':' + version;
    }
}
