// Stand-in for TI's product type.
package com.ti.common.project.core.products;

public interface IProductType {

    String getId();

    String getName();
}
