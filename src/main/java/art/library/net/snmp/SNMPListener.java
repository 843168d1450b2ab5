/*
 * Base for SNMP trap handlers: subclasses implement trap to receive the sender address and its
 * variable bindings, and can use the static helpers to read a binding's value as a Variable, as
 * text, as an int or as milliseconds.
 */
package art.library.net.snmp;

import java.util.List;

import org.snmp4j.smi.SMIConstants;
import org.snmp4j.smi.TimeTicks;
import org.snmp4j.smi.Variable;
import org.snmp4j.smi.VariableBinding;

public abstract class SNMPListener {

  public abstract void trap(String address, List<VariableBinding> bindings);

  public static Variable getVariable(VariableBinding binding) throws Exception {
    return binding.getVariable();
  }

  public static String getString(VariableBinding binding, String oidvalue) throws Exception {
    return binding.toValueString();
  }

  public static long getTimeticks(VariableBinding binding) throws Exception {
    Variable variable = binding.getVariable();
    // The syntax check comes before the cast, so a binding of another type raises a checked
    // Exception rather than a ClassCastException.
    if (variable.getSyntax() == SMIConstants.SYNTAX_TIMETICKS) {
      TimeTicks t = (TimeTicks) variable;
      return t.toMilliseconds();
    } else {
      throw new Exception("Variable not TimeTicks");
    }
  }

  public static int getInteger(VariableBinding binding) throws Exception {
    // Throws NumberFormatException when the value's text is not a plain decimal int.
    return Integer.parseInt(binding.toValueString());
  }
}
