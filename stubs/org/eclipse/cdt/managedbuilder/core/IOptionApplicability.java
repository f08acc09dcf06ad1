// Stand-in for CDT's option applicability calculator.
package org.eclipse.cdt.managedbuilder.core;

public interface IOptionApplicability {

    boolean isOptionVisible(IConfiguration configuration, ITool tool, IOption option);
}
