/**
 * Resource path prefixes; ObjectDefinition appends a number to entry 1 to open sprite data.
 */
public interface ResourcePaths
{

	static String[] paths = {"/o3d", "/o2d", "/oGe"};
}
