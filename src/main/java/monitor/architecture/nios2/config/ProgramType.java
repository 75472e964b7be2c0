package monitor.architecture.nios2.config;

/**
 * The kinds of program a program configuration can hold. The constant names are stored in the
 * configuration file, so they must not be renamed.
 */
public enum ProgramType
{
	ASSEMBLY,
	C,
	CPP,
	ELF,
	SREC
}
