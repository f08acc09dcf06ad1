/*
 * Builds a project-modification command from command-line arguments and hands it to the shared
 * ProjectModifier service, so that one run can change several settings of an existing project at
 * once. processArguments resolves the project, and optionally one build configuration, and fills
 * cmd. validateArguments first lets cmd check itself against the callback, then resolves the
 * product list into it. doRun submits cmd with the same callback, and getReturnCode turns any
 * error recorded on that callback into the exit code. The fields cmd and project are set only by
 * processArguments, so start, validateArguments and doRun all depend on it having returned true
 * first.
 */
package com.ti.ccstudio.apps.internal.project;

import com.ti.ccstudio.apps.internal.BaseHeadlessApp;
import com.ti.ccstudio.devicemodel.Device;
import com.ti.ccstudio.devicemodel.ISAFamily;
import com.ti.ccstudio.project.core.internal.tools.CodegenToolDiscoveryManager;
import com.ti.ccstudio.project.core.services.ProjectModifier;
import com.ti.common.core.ICommonTypes;
import com.ti.common.project.core.Version;
import com.ti.common.project.core.products.IProduct;
import com.ti.common.project.core.products.IProductType;
import com.ti.common.project.core.products.ProductDiscoveryManager;
import com.ti.common.project.core.products.ProductReference;
import com.ti.common.project.core.templates.IProjectTemplate;
import com.ti.common.project.core.util.CTIProjectCoreUtils;

import java.text.MessageFormat;
import java.util.LinkedHashSet;
import java.util.Set;

import org.eclipse.cdt.managedbuilder.core.IConfiguration;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.osgi.util.NLS;

/**
 * This application modifies an existing CCS Project according to arguments
 * passed.  The arguments passed essentially determine whether a member of the
 * {@link ProjectModifier.CCSProjectModificationCommand} is 'null' (i.e. not used to modify the
 * project) or is assigned a value (and the value reflects characteristics as to
 * how the project should be modified).  That is, this application may be used
 * to modify more than one characteristic of the project.
 *
 */
public class ProjectModifyApp extends BaseHeadlessApp {

	/**
	 * Application Id.
	 */
	public static final String APP_ID = "com.ti.ccstudio.apps.modifyProject"; //$NON-NLS-1$
	
	/**
	 * Arguments used by this application.
	 */
	public static final String ARG__PROJECT                = "-ccs.project"; //$NON-NLS-1$
	/**
	 * Each option string is matched exactly, including case, against the names passed to
	 * getStringArg and the other lookups below.
	 */
	public static final String ARG__CONFIGURATION          = "-ccs.configuration"; //$NON-NLS-1$
	public static final String ARG__DEVICE                 = "-ccs.device"; //$NON-NLS-1$
	public static final String ARG__ENDIANNESS             = "-ccs.endianness"; //$NON-NLS-1$
	public static final String ARG__TOOL_CHAIN             = "-ccs.toolChain"; //$NON-NLS-1$
	public static final String ARG__TOOL_VERSION           = "-ccs.toolVersion"; //$NON-NLS-1$
	public static final String ARG__OUTPUT_FORMAT          = "-ccs.outputFormat"; //$NON-NLS-1$
	public static final String ARG__PRODUCTS               = "-ccs.products"; //$NON-NLS-1$
	public static final String ARG__CMD                    = "-ccs.cmd"; //$NON-NLS-1$
	public static final String ARG__RTS                    = "-ccs.rts"; //$NON-NLS-1$
	public static final String ARG__SET_COMPILER_OPTIONS   = "-ccs.setCompilerOptions"; //$NON-NLS-1$
	public static final String ARG__SET_LINKER_OPTIONS     = "-ccs.setLinkerOptions"; //$NON-NLS-1$
	public static final String ARG__SET_HEX_OPTIONS        = "-ccs.setHexOptions"; //$NON-NLS-1$
	public static final String ARG__SET_OBJCOPY_OPTIONS    = "-ccs.setObjcopyOptions"; //$NON-NLS-1$
	public static final String ARG__SET_SYSCONFIG_OPTIONS  = "-ccs.setSysConfigOptions"; //$NON-NLS-1$
	
	/**
	 * Alternate name for {@link #ARG__TOOL_VERSION}, still accepted.
	 */
	private static final String ARG__CGT_VERSION   = "-ccs.cgtVersion"; //$NON-NLS-1$
	
	/**
	 * One-line usage summary: only the project name is mandatory, and every other option is
	 * optional.
	 */
	private static final String ARG_USAGE = 
	        MessageFormat.format("{0} <name> [<options>]", ARG__PROJECT);
	
	/**
	 * Help text as flat lines: each option's syntax, then its tab-indented description, then a
	 * lone tab as a spacer. The linker, hex, objcopy and SysConfig descriptions are bound to
	 * ARG__SET_COMPILER_OPTIONS so that they can refer back to its annotation syntax.
	 */
	private static final String[] ARG_LISTING = new String[]
		{
	        ARG__PROJECT + " <name>", 
			"\t" + ProjectAppsMessages.modify_arg_project,
			"\t",
	        ARG__CONFIGURATION + " <name>", 
			"\t" + ProjectAppsMessages.modify_arg_configuration,
			"\t",
        	ARG__DEVICE + " <id>", 
			"\t" + ProjectAppsMessages.modify_arg_device,
			"\t",
        	ARG__ENDIANNESS + " <name>", 
			"\t" + ProjectAppsMessages.modify_arg_endianness,
			"\t",
	        ARG__TOOL_CHAIN + " (TI | TICLANG | GNU)",
			"\t" + ProjectAppsMessages.modify_arg_toolChain,
			"\t",
        	ARG__TOOL_VERSION + " <version>",
			"\t" + ProjectAppsMessages.modify_arg_toolVersion,
			"\t",
        	ARG__OUTPUT_FORMAT + 
	            MessageFormat.format(" ({0} | {1})", ICommonTypes.OutputFormat.COFF, ICommonTypes.OutputFormat.ELF), 
			"\t" + ProjectAppsMessages.modify_arg_outputFormat,
			"\t",
        	ARG__PRODUCTS + " \"[<id>[:<version>];]+\"",
			"\t" + ProjectAppsMessages.modify_arg_products,
			"\t",
        	ARG__CMD + " \"< file>\"",
			"\t" + ProjectAppsMessages.modify_arg_cmd,
			"\t",
        	ARG__RTS + " \"< file>\"",
			"\t" + ProjectAppsMessages.modify_arg_rts,
			"\t",
        	ARG__SET_COMPILER_OPTIONS + " \"<options>\" [@prepend] [@files [\"<path>\" ]+] [@folders [\"<path>\" ]+]" +
	                                        " [@configurations [<name> ]+]",
			"\t" + ProjectAppsMessages.modify_arg_setCompilerOptions,
			"\t",
        	ARG__SET_LINKER_OPTIONS + " \"<options>\" [@prepend] [@configurations [<name> ]+]",
			"\t" + NLS.bind(ProjectAppsMessages.modify_arg_setLinkerOptions, ARG__SET_COMPILER_OPTIONS),
			"\t",
        	ARG__SET_HEX_OPTIONS + " \"<options>\" [@prepend] [@configurations [<name> ]+]",
			"\t" + NLS.bind(ProjectAppsMessages.modify_arg_setHexOptions, ARG__SET_COMPILER_OPTIONS),
			"\t",
        	ARG__SET_OBJCOPY_OPTIONS + " \"<options>\" [@prepend] [@configurations [<name> ]+]",
			"\t" + NLS.bind(ProjectAppsMessages.modify_arg_setObjcopyOptions, ARG__SET_COMPILER_OPTIONS),
			"\t",
        	ARG__SET_SYSCONFIG_OPTIONS + " \"<options>\" [@prepend] [@configurations [<name> ]+]",
			"\t" + NLS.bind(ProjectAppsMessages.modify_arg_setSysConfigOptions, ARG__SET_COMPILER_OPTIONS),
		};
	
	/**
	 * Adds hints for the response codes that the modification service reports, on top of the base
	 * callback's behaviour. The hints for codes 2 and 3 read cmd.device, the device that
	 * processArguments resolved.
	 */
	private class CommonHeadlessServiceCallback extends BaseHeadlessApp.CommonHeadlessServiceCallback {
		
		@Override
		protected void doHandleError(String message, int responseCode, Object... details) {
			// Codes 1 to 3 print the error together with the list of valid values. Code -1 prints
			// a stack trace, and any other code prints just the message.
			switch (responseCode) {
			case -1 : {
				// Unexpected error: the cause is passed as the first detail
				((Throwable)details[0]).printStackTrace();
				ProjectModifyApp.printLine();
				break;
			}
			case 1 : {
				// Invalid device: list all known devices per family
				ProjectModifyApp.printError(message, ProjectAppsMessages.create_msg_badDevice);
				
                // Prints one block per ISA family, and each block ends with a blank line.
                for (ISAFamily isaFamily : ISAFamily.getInstances()) {
                    ProjectModifyApp.printLine("\t" + //$NON-NLS-1$
                            NLS.bind(ProjectAppsMessages.lbl_deviceFamily, isaFamily.getName()));
                    
                    for (Device device : Device.getInstances(isaFamily)) {
                        // Shows "id [name]" only when the two differ. A device whose id and name
                        // are both the same string is printed once rather than as "X [X]".
                        if (!device.getId().equals(device.getName())) {
                            ProjectModifyApp.printLine(
                                    TAB(2) + 
                                    MessageFormat.format("{0} [{1}]", device.getId(), device.getName())); //$NON-NLS-1$
                        }
                        else {
                            ProjectModifyApp.printLine(TAB(2) + device.getId());
                        }
                    }
                    
                    ProjectModifyApp.printLine();
                }
				break;
			}
			case 2 : {
				// Invalid endianness: list the types the device supports
				ProjectModifyApp.printError(message, ProjectAppsMessages.create_msg_badEndiannessType);
				
                // Lists only the endianness types that the chosen device supports, not every value
                // of the enum.
                for (ICommonTypes.Endianness endianness : cmd.device.getSupportedEndiannessTypes()) {
                    ProjectModifyApp.printLine("\t" + endianness); //$NON-NLS-1$
                }
                ProjectModifyApp.printLine();
				break;
			}
			case 3 : {
				// Invalid tool version: list the versions available for the device family
			    ProjectModifyApp.printError(
			            message, NLS.bind(ProjectAppsMessages.create_msg_badToolVersion, ARG__TOOL_VERSION));
			    
                // Offers the code-generation tool versions discovered for the device's ISA family,
                // matching what the tool-version argument accepts.
                for (Version version : 
                        CodegenToolDiscoveryManager.INSTANCE.getCodegenToolVersions(cmd.device.getISAFamily())) {
                    ProjectModifyApp.printLine("\t" + version);
                }
                ProjectModifyApp.printLine();
	            break;
			}
			default : {
				ProjectModifyApp.printError(message);
				break;
			}
			}
		}
	
	};
	
	/**
	 * One callback is shared by validation and by the modification run, so errors from either
	 * phase are counted by getReturnCode.
	 */
	private final CommonHeadlessServiceCallback callback = new CommonHeadlessServiceCallback();
	
	/**
	 * Built by processArguments. The fields left null are meant to leave that part of the project
	 * unchanged.
	 */
	private ProjectModifier.CCSProjectModificationCommand cmd;
	private IProject project;
	
	public ProjectModifyApp() {
	}
	
	@Override
	protected void start() {
		
	    printLine();
		printLine(MINOR_SEPARATOR);
		printLine(NLS.bind(ProjectAppsMessages.modify_msg_projectModificationStart, project.getName()));
		printLine();
	}
	
	@Override
	protected void doRun() throws CoreException {
	    ProjectModifier.INSTANCE.modifyCCSProject(cmd, callback);
	}
	
	@Override
	protected String getAppId() {
		return APP_ID;
	}
	
    @Override
    protected String[] getArgUsage() {
        return new String[] { ARG_USAGE };
    }   
	
	@Override
	protected String[] getArgListing() {
		return ARG_LISTING;
	}
	
	@Override
	protected int getNumRequiredParameters(String arg) {
		// The set-options arguments take exactly one parameter, the quoted option string. The
		// optional annotations that follow it are handled by getAnnotatedListArg, not counted
		// here.
		if ( ARG__SET_COMPILER_OPTIONS.equals(arg)  ||  
                ARG__SET_LINKER_OPTIONS.equals(arg)  ||  
                ARG__SET_HEX_OPTIONS.equals(arg)  ||  
                ARG__SET_OBJCOPY_OPTIONS.equals(arg)  || 
                ARG__SET_SYSCONFIG_OPTIONS.equals(arg)) {
			return 1;
		}
		else {
			return super.getNumRequiredParameters(arg);
		}
	}
	
	@Override
	protected boolean processArguments() {
		
		String arg_project = getStringArg(ARG__PROJECT);
		// A missing project argument makes processArguments return false without printing a
		// message of its own.
		if (arg_project == null) {
			return false;
		}
		else {
			// The workspace returns a handle even for a name with no project behind it, so
			// isAccessible is needed to reject a project that is missing or closed.
			project = ResourcesPlugin.getWorkspace().getRoot().getProject(arg_project);
			if (!project.isAccessible()) {
				printError(NLS.bind(ProjectAppsMessages.modify_msg_projectNotFound, arg_project));
				return false;
			}
		}
		
		String arg_configuration = getStringArg(ARG__CONFIGURATION);
        // With a configuration, the command is scoped to that one build configuration. Without
        // one, it is built from the whole project.
        if (arg_configuration != null) {
            IConfiguration configuration = 
                    CTIProjectCoreUtils.findBuildConfigurationByName(arg_configuration, project);
            if (configuration == null) {
                printError(NLS.bind(ProjectAppsMessages.modify_msg_configurationNotFound, arg_configuration, project.getName()));
                return false;
            }
            
            cmd = new ProjectModifier.CCSProjectModificationCommand(configuration);
        }
        else {
            cmd = new ProjectModifier.CCSProjectModificationCommand(project);
        }
		
		String arg_device = getStringArg(ARG__DEVICE);
		// Both the raw id and the resolved Device are stored, so cmd.validate and the error hints
		// can use either of them.
		if (arg_device != null) {
		    cmd.deviceId = arg_device;
		    cmd.device = Device.getInstance(arg_device);
		}
		
		// Endianness, tool chain, tool version and output format are parsed straight from the raw
		// argument values. Any checks on them are left to cmd.validate.
		cmd.endianness = ICommonTypes.Endianness.fromString(getStringArg(ARG__ENDIANNESS));

		cmd.toolChain = ICommonTypes.ToolChain.fromString(getStringArg(ARG__TOOL_CHAIN));
        
        // Both option names are passed, so the alternate -ccs.cgtVersion is read when
        // -ccs.toolVersion is absent.
        cmd.toolVersion = Version.parse(getStringArg(ARG__TOOL_VERSION, ARG__CGT_VERSION));
		
        cmd.outputFormat = ICommonTypes.OutputFormat.fromString(getStringArg(ARG__OUTPUT_FORMAT));
		
		// The linker command file is given the COPY action, while the runtime support library
		// below is given LINK.
		cmd.setLinkerCommandFile(getFileDataArg(ARG__CMD, IProjectTemplate.FileData.Action.COPY));
		
		cmd.setRuntimeSupportLibrary(getFileDataArg(ARG__RTS, IProjectTemplate.FileData.Action.LINK));
		
        // The five processLineArgument calls share one shape and differ only in which setter on
        // cmd receives the options, the prepend flag and the file, folder and configuration
        // scopes.
        processLineArgument(
                getAnnotatedListArg(ARG__SET_COMPILER_OPTIONS), new ILineArgumentProcessor() {
                    @Override
					public void process(
					        String arg_value, boolean prepend, Set<IPath> files, Set<IPath> folders, 
					        Set<String> applicableConfigurations) {
                        cmd.setCompilerBuildOptions(
                                arg_value, prepend, files, folders, applicableConfigurations);
                    }
                }
            );
        
        // The linker, hex, objcopy and SysConfig forms are documented with only @prepend and
        // @configurations, but the callback still forwards the files and folders sets that it
        // receives.
        processLineArgument(
                getAnnotatedListArg(ARG__SET_LINKER_OPTIONS), new ILineArgumentProcessor() {
                    @Override
					public void process(
					        String arg_value, boolean prepend, Set<IPath> files, Set<IPath> folders, 
					        Set<String> applicableConfigurations) {
                        cmd.setLinkerBuildOptions(
                                arg_value, prepend, files, folders, applicableConfigurations);
                    }
                }
            );
        
        processLineArgument(
                getAnnotatedListArg(ARG__SET_HEX_OPTIONS), new ILineArgumentProcessor() {
                    @Override
					public void process(
					        String arg_value, boolean prepend, Set<IPath> files, Set<IPath> folders, 
					        Set<String> applicableConfigurations) {
                        cmd.setHexBuildOptions(
                                arg_value, prepend, files, folders, applicableConfigurations);
                    }
                }
            );
        
        processLineArgument(
                getAnnotatedListArg(ARG__SET_OBJCOPY_OPTIONS), new ILineArgumentProcessor() {
                    @Override
					public void process(
					        String arg_value, boolean prepend, Set<IPath> files, Set<IPath> folders, 
					        Set<String> applicableConfigurations) {
                        cmd.setObjcopyBuildOptions(
                                arg_value, prepend, files, folders, applicableConfigurations);
                    }
                }
            );
        
        processLineArgument(
                getAnnotatedListArg(ARG__SET_SYSCONFIG_OPTIONS), new ILineArgumentProcessor() {
                    @Override
					public void process(
					        String arg_value, boolean prepend, Set<IPath> files, Set<IPath> folders, 
					        Set<String> applicableConfigurations) {
                        cmd.setSysConfigBuildOptions(
                                arg_value, prepend, files, folders, applicableConfigurations);
                    }
                }
            );
        
		return true;
	}
	
	@Override
	protected boolean validateArguments() throws CoreException {
	    
	    // Checked before products are resolved, so a bad device, endianness or tool version stops
	    // the run before any product lookup.
	    if (!cmd.validate(callback)) {
	        return false;
	    }
	    
        //----------------
        // Products
        //----------------
		String arg_products = getStringArg(ARG__PRODUCTS);
        if (arg_products == null) {
            // The older "-rtsc.products" name is consulted only when "-ccs.products" is absent.
            arg_products = getStringArg("-rtsc.products"); //$NON-NLS-1$
        }
            
        if (arg_products != null) {
            // LinkedHashSet keeps the products in the order given on the command line.
            Set<ProductReference> products = new LinkedHashSet<ProductReference>();
            
            // Valid string should be a semicolon-separated list of tuples...
            //   <tuple> = [<id>[:<version>]
            // e.g...
            //   <string> = [<tuple>;]+
            //       com.ti.rtsc.SYSBIOS
            //       com.ti.rtsc.SYSBIOS;XDCtools
            //       com.ti.rtsc.SYSBIOS:1.47.00.08;XDCtools:3.50.04.43;IPC:1.25.04:46
            //
            // Note: All products specified must be available in order for products
            // to be added to the project.
            //
            String[] toupleTokens = arg_products.split(";"); //$NON-NLS-1$
            // Every tuple must resolve. The first bad one returns false before setProducts is
            // reached, so cmd never gets a partial product list.
            for (String toupleToken : toupleTokens) {
                // The limit of 2 splits only at the first colon, so the version keeps any later
                // colons. For example, "IPC:1.25.04:46" gives id "IPC" and version text
                // "1.25.04:46".
                String[] tokens = toupleToken.split(":", 2); //$NON-NLS-1$
                
                String productTypeId = tokens[0];
                IProductType productType = 
                        ProductDiscoveryManager.INSTANCE.getProductType(productTypeId);
                // For an unknown type id, the run prints every discoverable product type as "id
                // [name]" and then stops.
                if (productType == null) {
                    printError(
                            NLS.bind(ProjectAppsMessages.create_err_badProductTypeId, productTypeId), 
                            ProjectAppsMessages.create_msg_badProductTypeId);
                    
                    for (IProductType availableProductType : 
                            ProductDiscoveryManager.INSTANCE.getProductTypes()) {
                        printLine("\t" + //$NON-NLS-1$
                                MessageFormat.format("{0} [{1}]", //$NON-NLS-1$
                                        availableProductType.getId(), availableProductType.getName()));
                    }
                    printLine();
                    return false;
                }
                else {
                    // Default product version is the highest preferred version available...
                    Version productVersion = 
                            ProductDiscoveryManager.INSTANCE.getHighestPreferredVersion(productType);
                    // Version.ZERO here means no product of this type is available. This check
                    // runs even when an explicit version was given in the tuple.
                    if (productVersion == Version.ZERO) {
                        printError(
                                NLS.bind(ProjectAppsMessages.create_err_noProductsOfType, productTypeId));
                        return false;
                    }
                    
                    if (tokens.length == 2) {
                        // An explicit version replaces the default, and it is then verified
                        // against what is actually installed.
                        productVersion = Version.parse(tokens[1]);
                    }
                    else {
                        // Product Version was not specified (use default) - so note this to user...
                        printNote(NLS.bind(
                                ProjectAppsMessages.create_msg_noProductVersion, 
                                productTypeId, productVersion));
                    }
                    
                    IProduct product = ProductDiscoveryManager.INSTANCE.getProduct(
                            productType, productVersion);
                    // A lookup that returns nothing, or a product whose version is not equivalent
                    // to the one requested, counts as a bad version. The run then lists the
                    // versions that are installed for the type.
                    if ((product == null) || !(product.getVersion().isEquivalentTo(productVersion))) {
                        printError(
                                NLS.bind(ProjectAppsMessages.create_err_badProductVersion, 
                                        productVersion, productTypeId), 
                                NLS.bind(ProjectAppsMessages.create_msg_badProductVersion, productTypeId));
                
                        for (IProduct availableProduct : 
                                ProductDiscoveryManager.INSTANCE.getProducts(productType)) {
                            printLine("\t" + availableProduct.getVersion()); //$NON-NLS-1$
                        }
                        printLine();
                        return false;
                    }
                    else {
                        products.add(new ProductReference(product));
                    }
                }
            }     

            // Reached only when a product argument was present. Without one, cmd's product list is
            // left untouched.
            cmd.setProducts(products);
        }
        
        return true;
	}
	
	@Override
	protected int getReturnCode() {
		// Only errors recorded on the shared callback, during validation or the modification, make
		// the exit code an error. Argument failures reported through printError are not counted
		// here.
		if (callback.hasErrors()) {
		    return EXIT_ERROR;
		}
		else {
			return EXIT_OK;
		}
	}
	
}
