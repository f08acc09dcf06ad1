// Stand-in for TI's product discovery: each folder products/<type id>_<version> of the product directory is a
// product; a type's name is the last part of its id with blanks for underscores.
package com.ti.common.project.core.products;

import com.ti.ccstudio.core.PathManager;
import com.ti.common.project.core.Version;

import java.io.File;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.Path;

public class ProductDiscoveryManager {

    public static final ProductDiscoveryManager INSTANCE = new ProductDiscoveryManager();

    private static final class ProductType implements IProductType {
        private final String id;

        ProductType(String id) {
            this.id = id;
        }

        @Override
        public String getId() {
            return id;
        }

        @Override
        public String getName() {
            return id.substring(id.lastIndexOf('.') + 1).replace('_', ' ');
        }
    }

    private static final class Product implements IProduct {
        private final Version version;
        private final IPath location;

        Product(Version version, IPath location) {
            this.version = version;
            this.location = location;
        }

        @Override
        public IPath getLocation() {
            return location;
        }

        @Override
        public Version getVersion() {
            return version;
        }
    }

    /** The installed products by type id, newest first. */
    private Map<String, Set<IProduct>> discover() {
        Map<String, Set<IProduct>> products = new TreeMap<String, Set<IProduct>>();
        File[] folders = PathManager.INSTANCE.getProductDir().append("products").toFile().listFiles(File::isDirectory);
        for (File folder : folders != null ? folders : new File[0]) {
            int i_ = folder.getName().lastIndexOf('_');
            Version version = i_ > 0 ? Version.parse(folder.getName().substring(i_ + 1)) : null;
            if (version != null) {
                products.computeIfAbsent(folder.getName().substring(0, i_), k -> new java.util.TreeSet<IProduct>(
                    (a, b) -> b.getVersion().compareTo(a.getVersion()))).add(new Product(version, Path.fromOSString(folder.getAbsolutePath())));
            }
        }
        return products;
    }

    public Set<IProductType> getProductTypes() {
        Set<IProductType> types = new LinkedHashSet<IProductType>();
        for (String id : discover().keySet()) {
            types.add(new ProductType(id));
        }
        return types;
    }

    public IProductType getProductType(String id) {
        return discover().containsKey(id) ? new ProductType(id) : null;
    }

    public Set<IProduct> getProducts(IProductType type) {
        return new LinkedHashSet<IProduct>(discover().getOrDefault(type.getId(), new LinkedHashSet<IProduct>()));
    }

    /** The newest installed version of the type, or Version.ZERO. */
    public Version getHighestPreferredVersion(IProductType type) {
        Set<IProduct> products = getProducts(type);
        return products.isEmpty() ? Version.ZERO : products.iterator().next().getVersion();
    }

    public IProduct getProduct(IProductType type, Version version) {
        for (IProduct product : getProducts(type)) {
            if (product.getVersion().isEquivalentTo(version)) {
                return product;
            }
        }
        return null;
    }
}
