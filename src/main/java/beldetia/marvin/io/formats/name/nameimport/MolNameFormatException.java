/*
 * Unchecked exception for name-parsing failures, so callers need no throws clause.
 */
package beldetia.marvin.io.formats.name.nameimport;

/**
 * General exception class thrown by the name parser.
 */
public class MolNameFormatException 
	extends RuntimeException
{
	private static final long serialVersionUID = 1L;

	public MolNameFormatException()
	{
		super();
	}
	
	public MolNameFormatException(String message)
	{
		super(message);
	}
	
	
	/**
	 * Lexer errors, which can be caught on their own or as the parent type.
	 */
	public static class LexerException
		extends MolNameFormatException
	{
		public LexerException(String message)
		{
			super(message);
		}
	}
}
