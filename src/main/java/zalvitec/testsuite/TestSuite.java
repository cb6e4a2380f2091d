package zalvitec.testsuite;

public class TestSuite
{
	public void test1( )
	{
		
	}

	private void run( )
	{
		test1( );
	}
	
	/**
	 * Not static, so the JVM cannot use it as an entry point.
	 */
	public void main( String [] args )
	{
		TestSuite ts = new TestSuite( );
		ts.run( );
	}
	
}
