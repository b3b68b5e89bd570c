package lorbevo;

/**
 * Static help text for entering a server name.
 */
final class HelpText {
	/**
	 * Public and non-final, so any code in the program can change this default.
	 */
	public static String defaultServerName = "KVM Server";
	/**
	 * The format is <Name>[:<TCP Port Base>], with 5900 as the default base. A base of 5930 means
	 * ports 5930 to 5939 are used.
	 */
	public static String helpText = "<Name> stands for the DNS name or IP address of the IP KVM switch you want to reach.\n"
		    + "\n"
		    + "5900 is the  default TCP port base. However the IP KVM switch can be set up for using\n"
		    + "another TCP port range.\n"
		    + "\n"
		    + "Use <Name> to open a connection with an IP KVM Switch that is using the default TCP port\n"
		    + "base.\n"
		    + "\n"
		    + "    Examples:    203.0.113.25\n"
		    + "                 Einstein\n"
		    + "\n"
		    + "Use <Name>:<TCP Port Base> if the IP KVM switch has been set up for using another TCP\n"
		    + "port base than 5900.\n"
		    + "\n"
		    + "    Examples:    203.0.113.25:5920\n"
		    + "                 Einstein:5910\n"
		    + "\n"
		    + "If not given, <TCP Port Base> defaults to 5900.\n"
		    + "\n"
		    + "    Example:  \"Einstein\" is equivalent to \"Einstein:5900\".\n"
		    + "\n"
		    + "IMPORTANT NOTE: Our IP KVM switches use several ports in the range of 10 TCP port numbers \n"
		    + "starting from the TCP port base. For example, if the TCP port base is 5930, they \n"
		    + "will use the TCP ports 5930 to 5939";
}
