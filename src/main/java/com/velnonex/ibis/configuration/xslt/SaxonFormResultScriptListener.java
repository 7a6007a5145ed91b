/*
 * Traces a Saxon XSLT run and, whenever the trace reports an instruction with an attribute-name
 * property of name, looks up that attribute's literal value in a dom4j copy of the same stylesheet
 * and prints it. The value is printed to standard output together with the inherited _sourcePath.
 * Saxon drives the listener by calling enter for each traced instruction. enter first hands the
 * call to the superclass, then remembers the path of the latest stylesheet element and uses that
 * path for the lookup. The stylesheet text must also be parsed into the dom4j Document passed to
 * the constructor, so that paths computed on Saxon's compiled tree can be resolved against it.
 * main wires all of this up on a built-in order sample.
 */
package com.velnonex.ibis.configuration.xslt;

import com.velnonex.ibis.utils.XmlUtil;

import java.awt.Toolkit;
import java.io.ByteArrayOutputStream;
import java.io.StringReader;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.xml.transform.Transformer;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

import net.sf.saxon.Controller;
import net.sf.saxon.TransformerFactoryImpl;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.lib.Logger;
import net.sf.saxon.lib.TraceListener;
import net.sf.saxon.om.Item;
import net.sf.saxon.style.StyleElement;
import net.sf.saxon.trace.Traceable;
import net.sf.saxon.tree.util.Navigator;

import org.dom4j.Document;

/**
 * Hooks into Saxon as a trace listener. Every callback shown here except enter has an empty body,
 * so all output produced by this class comes from enter and from whatever the superclass's enter
 * does.
 */
public class SaxonFormResultScriptListener extends SaxonTraceListener implements TraceListener
{

  /**
   * Path of the most recently entered stylesheet element, as computed by Navigator.getPath. It is
   * null until the first StyleElement is entered and is never cleared, because leave does nothing.
   * Lookups therefore use the latest element seen, even after Saxon has left it.
   */
  private String _formElement;

  private HashMap _infos = new HashMap();

  /**
   * dom4j tree of the stylesheet text, against which every lookup in enter evaluates an XPath. It
   * has to come from the same text Saxon compiles; otherwise the paths may point to other elements
   * or to nothing.
   */
  private Document _script;

  /**
   * Takes the parsed stylesheet. The listener does nothing further until Saxon calls it during a
   * transformation.
   */
  public SaxonFormResultScriptListener(Document script)
  {
    _script = script;
  }

  /**
   * Called by Saxon for each traced instruction, with its properties map. The superclass sees the
   * call first, then the path is updated, then the properties are scanned. Because of that order,
   * a StyleElement that itself carries attribute-name=name is looked up under its own path.
   */
  @Override
  public void enter(Traceable instruction, Map<String, Object> properties, XPathContext context)
  {
    super.enter(instruction, properties, context);

    // Only stylesheet elements update the path. Other traceable instructions keep the previous
    // value, so their lookups resolve against the nearest StyleElement entered before them.
    if (instruction instanceof StyleElement)
      _formElement = Navigator.getPath((StyleElement) instruction);

    // Walks every key of the map; with an empty map nothing is printed. The cast to String holds
    // because the Map<String, Object> signature fixes the key type.
    Iterator props = properties.keySet().iterator();
    while (props.hasNext())
    {
      String prop = (String) props.next();
      Object val = properties.get(prop);
      // Only the attribute-name property with the value name triggers a lookup. The key test comes
      // first, so toString is evaluated only on the value of that one property.
      if ("attribute-name".equals(prop) && "name".equals(val.toString()))
      {
        // Builds the XPath by appending /@ and the value to the stored path. For example, if the
        // stored path ends at a TextField of the sample stylesheet, the expression selects its
        // name attribute and yields a field name such as Lieferadresse.Name. valueOf returns the
        // XPath string value, which is empty when nothing matches. If no StyleElement was entered
        // yet, the expression begins with the text null.
        String value = _script.valueOf(_formElement + "/@" + val);
        // Writes one line per match straight to standard output, pairing the looked-up value with
        // _sourcePath, a field inherited from SaxonTraceListener.
        System.out.println(value + " - " + _sourcePath);
      }
    }
  }

  /**
   * Empty: leaving an instruction neither pops nor resets _formElement.
   */
  public void leave(Traceable info)
  {
  }

  /**
   * Empty, so any logger Saxon supplies is ignored and the lines from enter stay on standard
   * output.
   */
  @Override
  public void setOutputDestination(Logger logger)
  {
  }

  /**
   * No per-run setup here or in close. State such as _formElement carries over between
   * transformations that reuse the same listener.
   */
  @Override
  public void open(Controller controller)
  {
  }

  @Override
  public void close()
  {
  }

  /**
   * Empty, so changes of the context item during the transformation are not tracked; only the
   * element path matters to the lookups.
   */
  @Override
  public void startCurrentItem(Item item)
  {
  }

  @Override
  public void endCurrentItem(Item item)
  {
  }

  /**
   * Self-contained demo that takes no arguments. It parses a sample stylesheet, registers a
   * listener built on it, and runs that stylesheet over a sample order document, so the printed
   * lines show the name attribute of each traced form field.
   */
  public static void main(String[] args)
  {
    // Sample input: an order with delivery and billing addresses, a comment and two books. The
    // stylesheet's value-of selects read from these paths.
    String source = 
      "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
      +"<Bestellung bestelldatum=\"2000-05-10\">\n"
      +"    <Lieferadresse land=\"DE\">\n"
      +"        <Name>Alice Schmid</Name>\n"
      +"        <Straße>Walnussgasse 42</Straße>\n"
      +"        <Ort>Frankfurt/Main</Ort>\n"
      +"        <PLZ>60000</PLZ>\n"
      +"    </Lieferadresse>\n"
      +"    <Rechnungsadresse land=\"DE\">\n"
      +"        <Name>Robert Schmid</Name>\n"
      +"        <Straße>Haselnussweg 3</Straße>\n"
      +"        <Ort>Frankfurt/Main</Ort>\n"
      +"        <PLZ>61240</PLZ>\n"
      +"    </Rechnungsadresse>\n"
      +"    <Kommentar>Bitte mit Geschenkverpackung!</Kommentar>\n"
      +"    <Waren>\n"
      +"        <Buch ISBN=\"3776622148\">\n"
      +"        <Titel>Vom Glück der Faulheit. Lebensenergie richtig einteilen.</Titel>\n"
      +"        <Anzahl>1</Anzahl>\n"
      +"        <PreisEUR>29.90</PreisEUR>\n"
      +"        <Kommentar>Bitte Liefertermin bis Weihnachten bestätigen.</Kommentar>\n"
      +"        </Buch>\n"
      +"        <Buch ISBN=\"3551551677\">\n"
      +"        <Titel>Harry Potter und der Stein der Weisen</Titel>\n"
      +"        <Anzahl>1</Anzahl>\n"
      +"        <PreisEUR>29.90</PreisEUR>\n"
      +"        <Lieferdatum>2000-01-04</Lieferdatum>\n"
      +"        </Buch>\n"
      +"    </Waren>\n"
      +"</Bestellung>";
    
    // Sample stylesheet with a single template for the root that emits a Form of labelled
    // TextFields. Each field carries a name attribute, which is what enter looks up.
    String script =
    "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
    +"\n"
    +"<xsl:stylesheet xmlns:xsl=\"http://www.w3.org/1999/XSL/Transform\" version=\"1.0\">  \n"
    +"  <xsl:output method=\"xml\" encoding=\"ISO-8859-1\"/>  \n"
    +"  <xsl:template match=\"/\"> \n"
    +"    <Form background=\"#f7f5e8\" _xulid=\"x171\"> \n"
    +"      <Request _xulid=\"x170\"> \n"
    +"        <Panel start=\"true\" name=\"main\" background=\"#f7f5e8\" _xulid=\"x169\"> \n"
    +"          <Filler orientation=\"vertical\" size=\"7\" _xulid=\"x168\"/>  \n"
    +"          <Group background=\"#edebde\" border=\"3\" orientation=\"horizontal\" _xulid=\"x167\"> \n"
    +"            <Filler orientation=\"horizontal\" size=\"2\" _xulid=\"x166\"/>  \n"
    +"            <Group _xulid=\"x165\"> \n"
    +"              <Label fontStyle=\"bold\" label=\"Bestellung\" _xulid=\"x164\"/>  \n"
    +"              <Filler orientation=\"vertical\" size=\"7\" _xulid=\"x163\"/>  \n"
    +"              <Group background=\"#e3e1d4\" border=\"3\" orientation=\"horizontal\" _xulid=\"x162\"> \n"
    +"                <Filler orientation=\"horizontal\" size=\"2\" _xulid=\"x161\"/>  \n"
    +"                <Group _xulid=\"x160\"> \n"
    +"                  <Label fontStyle=\"bold\" label=\"Lieferadresse\" _xulid=\"x159\"/>  \n"
    +"                  <Group orientation=\"horizontal\" border=\"1\" _xulid=\"x158\"> \n"
    +"                    <Label valign=\"center\" fontStyle=\"plain\" label=\"Name:*\" width=\"96\" _xulid=\"x157\"/>  \n"
    +"                    <TextField valign=\"center\" border=\"false\" name=\"Lieferadresse.Name\" width=\"200\" tooltip=\"\" mandatory=\"true\" _xulid=\"x156\"> \n"
    +"                      <xsl:value-of select=\"/Bestellung/Lieferadresse/Name\"/> \n"
    +"                    </TextField> \n"
    +"                  </Group>  \n"
    +"                  <Group orientation=\"horizontal\" border=\"1\" _xulid=\"x155\"> \n"
    +"                    <Label valign=\"center\" fontStyle=\"plain\" label=\"Straße:*\" width=\"96\" _xulid=\"x154\"/>  \n"
    +"                    <TextField valign=\"center\" border=\"false\" name=\"Lieferadresse.Straße\" width=\"200\" tooltip=\"\" mandatory=\"true\" _xulid=\"x153\"> \n"
    +"                      <xsl:value-of select=\"/Bestellung/Lieferadresse/Straße\"/> \n"
    +"                    </TextField> \n"
    +"                  </Group>  \n"
    +"                  <Group orientation=\"horizontal\" border=\"1\" _xulid=\"x152\"> \n"
    +"                    <Label valign=\"center\" fontStyle=\"plain\" label=\"Ort:*\" width=\"96\" _xulid=\"x151\"/>  \n"
    +"                    <TextField valign=\"center\" border=\"false\" name=\"Lieferadresse.Ort\" width=\"200\" tooltip=\"\" mandatory=\"true\" _xulid=\"x150\"> \n"
    +"                      <xsl:value-of select=\"/Bestellung/Lieferadresse/Ort\"/> \n"
    +"                    </TextField> \n"
    +"                  </Group>  \n"
    +"                  <Group orientation=\"horizontal\" border=\"1\" _xulid=\"x149\"> \n"
    +"                    <Label valign=\"center\" fontStyle=\"plain\" label=\"PLZ:*\" width=\"96\" _xulid=\"x148\"/>  \n"
    +"                    <TextField valign=\"center\" border=\"false\" name=\"Lieferadresse.PLZ\" width=\"200\" tooltip=\"\" mandatory=\"true\" _xulid=\"x147\"> \n"
    +"                      <xsl:value-of select=\"/Bestellung/Lieferadresse/PLZ\"/> \n"
    +"                    </TextField> \n"
    +"                  </Group>  \n"
    +"                  <Group orientation=\"horizontal\" border=\"1\" _xulid=\"x146\"> \n"
    +"                    <Label valign=\"center\" fontStyle=\"plain\" label=\"land:\" width=\"96\" _xulid=\"x145\"/>  \n"
    +"                    <TextField valign=\"center\" border=\"false\" name=\"Lieferadresse.land\" width=\"200\" tooltip=\"\" _xulid=\"x144\"> \n"
    +"                      <xsl:value-of select=\"@land\"/> \n"
    +"                    </TextField> \n"
    +"                  </Group> \n"
    +"                </Group> \n"
    +"              </Group>  \n"
    +"              <Filler orientation=\"vertical\" size=\"7\" _xulid=\"x143\"/>  \n"
    +"              <Group background=\"#e3e1d4\" border=\"3\" orientation=\"horizontal\" _xulid=\"x142\"> \n"
    +"                <Filler orientation=\"horizontal\" size=\"2\" _xulid=\"x141\"/>  \n"
    +"                <Group _xulid=\"x140\"> \n"
    +"                  <Label fontStyle=\"bold\" label=\"Rechnungsadresse\" _xulid=\"x139\"/>  \n"
    +"                  <Group orientation=\"horizontal\" border=\"1\" _xulid=\"x138\"> \n"
    +"                    <Label valign=\"center\" fontStyle=\"plain\" label=\"Name:*\" width=\"96\" _xulid=\"x137\"/>  \n"
    +"                    <TextField valign=\"center\" border=\"false\" name=\"Rechnungsadresse.Name\" width=\"200\" tooltip=\"\" mandatory=\"true\" _xulid=\"x136\"> \n"
    +"                      <xsl:value-of select=\"/Bestellung/Rechnungsadresse/Name\"/> \n"
    +"                    </TextField> \n"
    +"                  </Group>  \n"
    +"                  <Group orientation=\"horizontal\" border=\"1\" _xulid=\"x135\"> \n"
    +"                    <Label valign=\"center\" fontStyle=\"plain\" label=\"Straße:*\" width=\"96\" _xulid=\"x134\"/>  \n"
    +"                    <TextField valign=\"center\" border=\"false\" name=\"Rechnungsadresse.Straße\" width=\"200\" tooltip=\"\" mandatory=\"true\" _xulid=\"x133\"> \n"
    +"                      <xsl:value-of select=\"/Bestellung/Rechnungsadresse/Straße\"/> \n"
    +"                    </TextField> \n"
    +"                  </Group>  \n"
    +"                  <Group orientation=\"horizontal\" border=\"1\" _xulid=\"x132\"> \n"
    +"                    <Label valign=\"center\" fontStyle=\"plain\" label=\"Ort:*\" width=\"96\" _xulid=\"x131\"/>  \n"
    +"                    <TextField valign=\"center\" border=\"false\" name=\"Rechnungsadresse.Ort\" width=\"200\" tooltip=\"\" mandatory=\"true\" _xulid=\"x130\"> \n"
    +"                      <xsl:value-of select=\"/Bestellung/Rechnungsadresse/Ort\"/> \n"
    +"                    </TextField> \n"
    +"                  </Group>  \n"
    +"                  <Group orientation=\"horizontal\" border=\"1\" _xulid=\"x129\"> \n"
    +"                    <Label valign=\"center\" fontStyle=\"plain\" label=\"PLZ:*\" width=\"96\" _xulid=\"x128\"/>  \n"
    +"                    <TextField valign=\"center\" border=\"false\" name=\"Rechnungsadresse.PLZ\" width=\"200\" tooltip=\"\" mandatory=\"true\" _xulid=\"x127\"> \n"
    +"                      <xsl:value-of select=\"/Bestellung/Rechnungsadresse/PLZ\"/> \n"
    +"                    </TextField> \n"
    +"                  </Group>  \n"
    +"                  <Group orientation=\"horizontal\" border=\"1\" _xulid=\"x126\"> \n"
    +"                    <Label valign=\"center\" fontStyle=\"plain\" label=\"land:\" width=\"96\" _xulid=\"x125\"/>  \n"
    +"                    <TextField valign=\"center\" border=\"false\" name=\"Rechnungsadresse.land\" width=\"200\" tooltip=\"\" _xulid=\"x124\"> \n"
    +"                      <xsl:value-of select=\"@land\"/> \n"
    +"                    </TextField> \n"
    +"                  </Group> \n"
    +"                </Group> \n"
    +"              </Group>  \n"
    +"              <Group orientation=\"horizontal\" border=\"1\" _xulid=\"x123\"> \n"
    +"                <Label valign=\"center\" fontStyle=\"plain\" label=\"Kommentar:\" width=\"98\" _xulid=\"x122\"/>  \n"
    +"                <TextField valign=\"center\" border=\"false\" name=\"Bestellung.Kommentar\" width=\"200\" tooltip=\"\" _xulid=\"x121\"> \n"
    +"                  <xsl:value-of select=\"/Bestellung/Kommentar\"/> \n"
    +"                </TextField> \n"
    +"              </Group>  \n"
    +"              <Filler orientation=\"vertical\" size=\"7\" _xulid=\"x120\"/>  \n"
    +"              <Group background=\"#e3e1d4\" border=\"3\" orientation=\"horizontal\" _xulid=\"x119\"> \n"
    +"                <Filler orientation=\"horizontal\" size=\"2\" _xulid=\"x118\"/>  \n"
    +"                <Group _xulid=\"x117\"> \n"
    +"                  <Label fontStyle=\"bold\" label=\"Waren\" _xulid=\"x116\"/>  \n"
    +"                  <Filler orientation=\"vertical\" size=\"7\" _xulid=\"x115\"/>  \n"
    +"                  <Group background=\"#d9d7ca\" border=\"3\" orientation=\"horizontal\" _xulid=\"x114\"> \n"
    +"                    <Filler orientation=\"horizontal\" size=\"2\" _xulid=\"x113\"/>  \n"
    +"                    <Group _xulid=\"x112\"> \n"
    +"                      <Label fontStyle=\"bold\" label=\"Buch\" _xulid=\"x111\"/>  \n"
    +"                      <Group orientation=\"horizontal\" border=\"1\" _xulid=\"x110\"> \n"
    +"                        <Label valign=\"center\" fontStyle=\"plain\" label=\"Titel:*\" width=\"94\" _xulid=\"x109\"/>  \n"
    +"                        <TextField valign=\"center\" border=\"false\" name=\"Buch.Titel\" width=\"200\" tooltip=\"\" mandatory=\"true\" _xulid=\"x108\"> \n"
    +"                          <xsl:value-of select=\"/Bestellung/Waren/Buch/Titel\"/> \n"
    +"                        </TextField> \n"
    +"                      </Group>  \n"
    +"                      <Group orientation=\"horizontal\" border=\"1\" _xulid=\"x107\"> \n"
    +"                        <Label valign=\"center\" fontStyle=\"plain\" label=\"Anzahl:*\" width=\"94\" _xulid=\"x106\"/>  \n"
    +"                        <TextField valign=\"center\" border=\"false\" name=\"Buch.Anzahl\" width=\"200\" tooltip=\"\" mandatory=\"true\" _xulid=\"x105\"> \n"
    +"                          <xsl:value-of select=\"/Bestellung/Waren/Buch/Anzahl\"/> \n"
    +"                        </TextField> \n"
    +"                      </Group>  \n"
    +"                      <Group orientation=\"horizontal\" border=\"1\" _xulid=\"x104\"> \n"
    +"                        <Label valign=\"center\" fontStyle=\"plain\" label=\"PreisEUR:*\" width=\"94\" _xulid=\"x103\"/>  \n"
    +"                        <TextField valign=\"center\" border=\"false\" name=\"Buch.PreisEUR\" width=\"200\" tooltip=\"\" mandatory=\"true\" _xulid=\"x102\"> \n"
    +"                          <xsl:value-of select=\"/Bestellung/Waren/Buch/PreisEUR\"/> \n"
    +"                        </TextField> \n"
    +"                      </Group>  \n"
    +"                      <Group orientation=\"horizontal\" border=\"1\" _xulid=\"x101\"> \n"
    +"                        <Label valign=\"center\" fontStyle=\"plain\" label=\"Kommentar:\" width=\"94\" _xulid=\"x100\"/>  \n"
    +"                        <TextField valign=\"center\" border=\"false\" name=\"Buch.Kommentar\" width=\"200\" tooltip=\"\" _xulid=\"x99\"> \n"
    +"                          <xsl:value-of select=\"/Bestellung/Waren/Buch/Kommentar\"/> \n"
    +"                        </TextField> \n"
    +"                      </Group>  \n"
    +"                      <Group orientation=\"horizontal\" border=\"1\" _xulid=\"x98\"> \n"
    +"                        <Label valign=\"center\" fontStyle=\"plain\" label=\"Lieferdatum:\" width=\"94\" _xulid=\"x97\"/>  \n"
    +"                        <TextField valign=\"center\" border=\"false\" name=\"Buch.Lieferdatum\" width=\"200\" tooltip=\"\" _xulid=\"x96\"> \n"
    +"                          <xsl:value-of select=\"/Bestellung/Waren/Buch/Lieferdatum\"/> \n"
    +"                        </TextField> \n"
    +"                      </Group>  \n"
    +"                      <Group orientation=\"horizontal\" border=\"1\" _xulid=\"x95\"> \n"
    +"                        <Label valign=\"center\" fontStyle=\"plain\" label=\"ISBN:\" width=\"94\" _xulid=\"x94\"/>  \n"
    +"                        <TextField valign=\"center\" border=\"false\" name=\"Buch.ISBN\" width=\"200\" pattern=\"/\\d{9}[0-9X]/\" tooltip=\"\" _xulid=\"x93\"> \n"
    +"                          <xsl:value-of select=\"@ISBN\"/> \n"
    +"                        </TextField> \n"
    +"                      </Group> \n"
    +"                    </Group> \n"
    +"                  </Group> \n"
    +"                </Group> \n"
    +"              </Group>  \n"
    +"              <Group orientation=\"horizontal\" border=\"1\" _xulid=\"x92\"> \n"
    +"                <Label valign=\"center\" fontStyle=\"plain\" label=\"bestelldatum:\" width=\"98\" _xulid=\"x91\"/>  \n"
    +"                <TextField valign=\"center\" border=\"false\" name=\"Bestellung.bestelldatum\" width=\"200\" tooltip=\"\" _xulid=\"x90\"> \n"
    +"                  <xsl:value-of select=\"@bestelldatum\"/> \n"
    +"                </TextField> \n"
    +"              </Group> \n"
    +"            </Group> \n"
    +"          </Group>  \n"
    +"          <Group orientation=\"horizontal\" border=\"1\" _xulid=\"x89\"> \n"
    +"            <Label valign=\"center\" fontStyle=\"plain\" label=\"Kommentar:*\" width=\"100\" _xulid=\"x88\"/>  \n"
    +"            <TextField valign=\"center\" border=\"false\" name=\"Kommentar\" width=\"200\" tooltip=\"\" mandatory=\"true\" _xulid=\"x87\"> \n"
    +"              <xsl:value-of select=\"/Kommentar\"/> \n"
    +"            </TextField> \n"
    +"          </Group> \n"
    +"        </Panel> \n"
    +"      </Request> \n"
    +"    </Form> \n"
    +"  </xsl:template> \n"
    +"</xsl:stylesheet>";
    ByteArrayOutputStream result = new ByteArrayOutputStream();
    // TransformerFactoryImpl is Saxon's JAXP factory, so it accepts the Saxon-specific attribute
    // URIs set below.
    TransformerFactoryImpl factory = XsltUtil.getEnterpriseTransformerFactory();
    try
    {
      // Create an instance of our listener
      SaxonFormResultScriptListener saxonDebugListener = 
        new SaxonFormResultScriptListener(
            XmlUtil.getDocument(new StringReader(script)));
      // Must be set before newTransformer, because the transformer is created from the factory's
      // configuration at that point. The stylesheet Saxon compiles below is the same string that
      // was parsed for the listener, so the two trees line up.
      factory.setAttribute("http://saxon.sf.net/feature/traceListener", saxonDebugListener);
      // Set the recovery policy for recoverable errors
      factory.setAttribute("http://saxon.sf.net/feature/recoveryPolicy", 2);
      factory.setAttribute("http://saxon.sf.net/feature/validation-warnings", Boolean.TRUE);
      // Create a transformer for the stylesheet.
      Transformer transformer = factory.newTransformer(new StreamSource(new StringReader(script)));
      // Runs the transformation. The listener's enter is called during this call, so all printed
      // lines appear before it returns.
      transformer.transform(new StreamSource(new StringReader(source)), new StreamResult(result));
      
    }
    catch (Exception e)
    {
      // Any failure ends up here, from parsing the stylesheet into dom4j through compilation to
      // the transformation itself. The stack trace goes to standard error, the default toolkit
      // beeps, and main then returns normally.
      e.printStackTrace();
      Toolkit.getDefaultToolkit().beep();
    }      
  }
}
