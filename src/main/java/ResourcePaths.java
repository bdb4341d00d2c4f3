public interface ResourcePaths
{

	// FIELDS --------------------------------------------------------------------------------------

	static String[] paths = {"/o3d", "/o2d", "/oGe"};
}
