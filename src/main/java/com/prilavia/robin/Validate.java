/*
 * Parses and runs a script line of the form "validate the <app> app in the <xvm> xvm <property> is
 * ...". parse walks the tokens through fixed keywords, looks up the XVM in the system, and
 * collects one or several accepted values and an optional argument string. execute sends the
 * property command to the app and reports an error when the trimmed reply is not among the
 * accepted values. execute reads only fields that parse fills, so parse has to run first.
 */
package com.prilavia.robin;

import com.prilavia.trace.Tracer;
import com.prilavia.util.UtlText;

import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

final class Validate extends Command
{
    /**
     * The property name. It is sent as the remote command text and named in failure messages.
     */
    private String _command;
    private String _appName;
    private XVM _xvm;
    /**
     * Holds the quoted arguments that follow "with", joined by spaces. When there are none it
     * holds the literal marker "null", which execute tests case-insensitively.
     */
    private String _args;
    /**
     * Accepted replies. List.contains matches them exactly and case-sensitively, unlike the
     * keywords, which are matched ignoring case.
     */
    private List<String> _values;

    Validate(
            Controller controller,
            System system,
            Script script,
            int lineNum,
            String line)
    {
        super(controller, system, script, lineNum, line);
    }

    private final void syntaxError(int lineNum)
    {
        error("Line " + lineNum + ": Syntax error: validate the <appName> app in the <xvmName> xvm <property> is (<value> | in <value1> <value2> ... <valueN>) [with arg0 ... argN]");
    }

    @Override
    final String name()
    {
        return "validate";
    }

    @Override
    final boolean parse(StringTokenizer tokenizer)
    {
        if (!tokenizer.hasMoreTokens() || !tokenizer.nextToken().equalsIgnoreCase("the")) syntaxError(lineNum());
        if (!tokenizer.hasMoreTokens()) syntaxError(lineNum());
        _appName = tokenizer.nextToken();
        if (!tokenizer.hasMoreTokens() || !tokenizer.nextToken().equalsIgnoreCase("app")) syntaxError(lineNum());
        if (!tokenizer.hasMoreTokens() || !tokenizer.nextToken().equalsIgnoreCase("in")) syntaxError(lineNum());
        if (!tokenizer.hasMoreTokens() || !tokenizer.nextToken().equalsIgnoreCase("the")) syntaxError(lineNum());
        if (!tokenizer.hasMoreTokens()) syntaxError(lineNum());
        String token = tokenizer.nextToken();
        // Unknown XVM names are reported with the system home's name rather than as a syntax
        // error.
        _xvm = system().getXVM(token);
        if (_xvm == null) error("Line " + lineNum() + ": XVM '" + token + "' is not configured in the '" + system().getHome().getName() + "' system");
        if (!tokenizer.hasMoreTokens() || !tokenizer.nextToken().equalsIgnoreCase("xvm")) syntaxError(lineNum());
        if (!tokenizer.hasMoreTokens()) syntaxError(lineNum());
        _command = tokenizer.nextToken();
        if (!tokenizer.hasMoreTokens() || !tokenizer.nextToken().equalsIgnoreCase("is")) syntaxError(lineNum());
        if (!tokenizer.hasMoreTokens()) syntaxError(lineNum());
        _values = new ArrayList<String>();
        // The check just above guarantees at least one token after "is", so index 0 is valid here.
        final String[] remainingArgs = getRemainingArgs(tokenizer);
        int index= 0;
        // "in" takes one or more expected values up to an optional "with"; otherwise the first
        // token is the one expected value.
        if (remainingArgs[index].equalsIgnoreCase("in")) {
            index++;
            while ((index < remainingArgs.length) && !"with".equalsIgnoreCase(remainingArgs[index])) _values.add(remainingArgs[index++]);
            // An "in" followed directly by "with", or by nothing, leaves no accepted value.
            if (_values.isEmpty()) syntaxError(lineNum());
        }
        else _values.add(remainingArgs[index++]);
        // The post-increment consumes the token while testing it, so only "with" may follow the
        // value or values; "is 5 6" is a syntax error.
        if ((index < remainingArgs.length) && (!"with".equalsIgnoreCase(remainingArgs[index++]))) syntaxError(lineNum());        
        if (index < remainingArgs.length) {
        	final StringBuilder sb = new StringBuilder();
        	while (index < remainingArgs.length) {
        		// For "with a b" this yields the quoted a, a single space, then the quoted b, with
        		// no trailing space.
        		sb.append(UtlText.quoteAndEscape(remainingArgs[index ++]));
        		if (index < remainingArgs.length) sb.append(" ");
        	}
        	_args = sb.toString();
        }
        else _args = "null";
        return true;
    }

    @Override
    final void execute()
    {
    	// In mock mode nothing is sent and the line passes.
    	if (!mock())
    	{
    		try
    		{
    	        // The command text is the property alone when no arguments were given, otherwise
    	        // the property, a space and the argument string. The reply is trimmed before it is
    	        // compared.
    	        String res = controller().remoteCommand(
    	        		_xvm.name(), 
    	        		_appName, 
    	        		_args.equalsIgnoreCase("null") ? _command : (_command + " " + _args), 
    	        		true, 
    	        		5
    	        ).trim();
    	        if (!_values.contains(res)) error("Line " + lineNum() + ": " + _command + " is not as expected (expected=" + _values.toString() + ", actual=" + res + ").");
    		}
    		catch(Exception e)
    		{
    			// Only an unreachable XVM under the controller's tolerate setting is downgraded to
    			// a trace. Every other exception is reported as a failed validation with its text.
    			if ((e instanceof XVMUnreachableException) && 
    			    controller().isTreatUnreachableXVMAsNonFatal()) controller().trace("......xvm '" + _xvm.name() + "' is unreachable. configured to ignore...", Tracer.Level.INFO);
    			else error("Line " + lineNum() + ": Failed to validate property value [" + e.toString() + "].", e);
    		}
    	}
    }

    @Override
    final void cleanup()
    {    	
    }
}
