/*
 * Records a trace of an XSLT run on the Saxon engine as pairs of stylesheet path and
 * source-document path. Saxon calls enter for each executed instruction. The listener resolves the
 * instruction's display name, works out the stylesheet location and the context node's location,
 * and pushes them into a DebugInfo that callers read through getDebugInfo. The fields carry state
 * from one enter call to the next, so open must reset them before each transformation. A main
 * method compiles a sample stylesheet, runs it over sample order data with this listener attached,
 * and prints every recorded pair.
 */
package com.velnonex.ibis.configuration.xslt;

import java.awt.Toolkit;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.io.StringReader;

import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

import net.sf.saxon.Controller;
import net.sf.saxon.TransformerFactoryImpl;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.lib.Logger;
import net.sf.saxon.lib.TraceListener;
import net.sf.saxon.om.Item;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.om.StandardNames;
import net.sf.saxon.style.StyleElement;
import net.sf.saxon.trace.Traceable;
import net.sf.saxon.tree.util.Navigator;
import net.sf.saxon.tree.wrapper.VirtualNode;
import java.util.Map;

import org.w3c.dom.Node;

/**
 * Saxon callback whose only active hook is enter; the rest of the TraceListener methods are empty
 * apart from open, which resets state.
 */
public class SaxonTraceListener implements TraceListener{

  /**
   * Pushes an entry for every named instruction except the pending kinds (variable, for-each,
   * for-each-group, apply-templates).
   */
  public static final int PUSH_ALL  =0; //push everything at every node
  /**
   * Only instructions whose name ends in template, for-each or for-each-group pass the filter;
   * for-each and for-each-group then set the pending flag instead of pushing, so in practice only
   * templates are recorded in this mode.
   */
  public static final int PUSH_ONLY_MATCH =1; //push only at every for-each, for-each-group or template match


  /**
   * Accumulates the pushed entries; open clears it, so a listener used across transformations
   * holds only the latest run.
   */
  protected DebugInfo _debugInfo = new DebugInfo();
  /**
   * Stylesheet path of the last named instruction, or null when that instruction was not a
   * StyleElement.
   */
  protected String _scriptPath;
  /**
   * Source path of the last NodeInfo context item seen; it keeps its old value when a later
   * context item is not a node.
   */
  protected String _sourcePath;
  /**
   * Display name of the last instruction that resolved to a name; it is written and reset but not
   * read here.
   */
  private String _previousName;
  /**
   * Set when a variable, for-each, for-each-group or apply-templates entry was skipped, and
   * cleared on a push or a filtered-out instruction.
   */
  private boolean _isLaterSourceNeeded;

  /**
   * Defaults to PUSH_ALL when the no-argument constructor is used.
   */
  private int _pushType = PUSH_ALL;

  public SaxonTraceListener()
  {
    super();
  }

  /**
   * pushType is expected to be PUSH_ALL or PUSH_ONLY_MATCH; any other value fails both tests in
   * enter, so nothing is ever pushed.
   */
  public SaxonTraceListener( int pushType )
  {
    super();
    _pushType = pushType;
  }

  /**
   * Returns the listener's own DebugInfo field, so callers see entries added by later
   * transformations too.
   */
  public DebugInfo getDebugInfo()
  {
    return _debugInfo;
  }

  /**
   * Resets all trace state so that paths from an earlier transformation cannot leak into the next
   * one's first entries.
   */
  public void open() {
    _debugInfo.clear();
    _previousName = null;
    _scriptPath = null;
    _sourcePath = null;
    _isLaterSourceNeeded = false;
  }
  /**
   * Saxon's own trace output is not used; results go to DebugInfo only.
   */
  @Override
  public void setOutputDestination(Logger logger) {
  }

  /**
   * Saxon calls this at the start of a transformation; it delegates to the reset above.
   */
  @Override
  public void open(Controller controller) {
    open();
  }

  /**
   * Nothing to release; the collected DebugInfo stays readable after the run.
   */
  @Override
  public void close() {
  }

  /**
   * this is called whenever an instruction is executed in stylesheet.
   */
  @Override
  public void enter(Traceable instruction, Map<String, Object> properties, XPathContext context) {
    // Turns the instruction's qualified name into a Saxon fingerprint, or -1 when the instruction
    // has no object name.
    int infotype = (instruction.getObjectName() != null) ? StandardNames.getFingerprint(instruction.getObjectName().getURI(),instruction.getObjectName().getLocalPart()) : -1;
    String name;
    // Fingerprints below 1024 go through StandardNames for a display name, 2013 is mapped to
    // xsl:variable, and every other value gives null so the instruction is ignored.
    if (infotype < 1024) {
      name = StandardNames.getDisplayName(infotype);
    } else if (infotype == 2013) {
      name = "xsl:variable";
    } else {
      name = null;
    }
    // Only named instructions change state; unnamed ones leave every field, including the pending
    // flag, as it was.
    if (name != null) {
      _previousName = name;

      // Only stylesheet elements have a navigable location; for other instructions the script path
      // is cleared so a stale one is not paired with new source data.
      if (instruction instanceof StyleElement) {
        StyleElement styleElement = (StyleElement) instruction;
        _scriptPath = Navigator.getPath(styleElement);
      }
      else
      {
        _scriptPath = null;
      }

      // Applies the push filter; for example an xsl:value-of passes under PUSH_ALL but is dropped
      // under PUSH_ONLY_MATCH, reaching the else branch that clears the pending flag.
      if( _pushType == PUSH_ALL  ||  (_pushType == PUSH_ONLY_MATCH && (name.endsWith(":template")   ||  name.endsWith(":for-each") || name.endsWith(":for-each-group"))))
      {
        // determine the source path of the current context node
        Item item = context.getContextItem();
        // Atomic or absent context items leave _sourcePath unchanged from the previous node.
        if (item instanceof NodeInfo)
        {
          NodeInfo nodeInfo = (NodeInfo) item;
          _sourcePath = getSourcePath( nodeInfo );
          String prefix = nodeInfo.getPrefix();
          // Unprefixed names in a non-empty namespace get a prefix from DebugInfo inserted before
          // the last step, so a path ending in /Buch becomes one ending in /p:Buch if DebugInfo
          // returns p for that URI.
          if( prefix!= null && prefix.isEmpty() && !nodeInfo.getURI().isEmpty() )
          {
            prefix = _debugInfo.getPrefixForURI( nodeInfo.getURI() );
            // lastIndexOf finds the start of the final step; the substring at i+1 keeps the slash
            // on the left side.
            int i = _sourcePath.lastIndexOf( '/' );
            _sourcePath = _sourcePath.substring(0, i+1) + prefix + ":" + _sourcePath.substring(i+1);
          }
        }

        // These instructions only set up a new context, so no entry is pushed; the flag records
        // that a source path is still expected.
        if( name.endsWith(":variable" ) )
        {
          // source path is still pending, nothing is pushed yet
          _isLaterSourceNeeded = true;
        }
        else if( name.endsWith(":for-each") || name.endsWith(":for-each-group") || name.endsWith(":apply-templates") )
        {
          // source path is still pending, nothing is pushed yet
          _isLaterSourceNeeded = true;
        }
        else
        {
          // For value-of and sort the select expression is folded into the source path, since that
          // expression, not the context node, names the data used.
          if( name.endsWith(":value-of") || name.endsWith(":sort") )
          {
            //for value-of, we add the select-expression to the source path
            String select = (String) properties.get("select");
            // A relative select is appended: a context path ending in /Lieferadresse with select
            // @land becomes that path plus /@land.
            if( select!=null  &&  !select.startsWith("/") )
            {
              _sourcePath = _sourcePath + "/" + select;
            }
            else
            {
              // An absolute select replaces the context path outright; a null select also lands
              // here and leaves the source path null.
              _sourcePath = select;
            }
          }
          // A push satisfies any pending source, so the flag is cleared before the entry is
          // stored.
          _isLaterSourceNeeded = false;

          //debug infos are pushed to DebugInfo structure
          _debugInfo.push( name, _scriptPath, _sourcePath );
        }
      }
      else
      {
        // Filtered-out named instructions drop any pending state rather than leaving it set for a
        // later instruction.
        _isLaterSourceNeeded = false;
      }
    }
  }

  /**
   * Per-item callbacks are not used; all tracking happens in enter.
   */
  @Override
  public void startCurrentItem(Item item) {
  }

  @Override
  public void endCurrentItem(Item item) {
  }

  //helper method, prefixes paths inside global variables with the variable name
  private String getSourcePath(  NodeInfo nodeInfo )
  {
    // Builds the node's path with Navigator; only nodes inside a wrapped DOM tree are checked for
    // a global-variable origin.
    String sourcePath = Navigator.getPath(nodeInfo);
    String baseURI = null;

    // Only a VirtualNode root exposes an underlying object; other tree types keep the plain
    // Navigator path.
    if( nodeInfo.getRoot() instanceof VirtualNode )
    {
      Object underlyingNode =  ((VirtualNode)nodeInfo.getRoot()).getUnderlyingNode();
      if( underlyingNode instanceof Node )
      {
        baseURI = ((Node)underlyingNode).getBaseURI();
      }
    }


    // A base URI of the form globalvar:name marks a tree bound to a global variable, so the path
    // is rewritten to start from that variable.
    if( baseURI != null  &&  baseURI.startsWith( "globalvar:" ) )
    {
      String variableName = baseURI.substring( "globalvar:".length());
      // Keeps the path from its first slash onward; a path with no slash is used whole.
      int slashIdx = sourcePath.indexOf( "/" );
      if( slashIdx > -1 )
      {
        sourcePath = sourcePath.substring( slashIdx );
      }
      // Prepends the variable reference, so a base URI globalvar:cfg yields a path that starts
      // with $cfg/.
      sourcePath = "$" + variableName + "/" + sourcePath;
    }

    return sourcePath;
  }

  /**
   * Demonstration run: the inline order document is the input, the stylesheet maps its fields into
   * form elements, and every traced pair is printed.
   */
  public static void main(String[] args) {
    String dataSource =  "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n" +
        "<Bestellung bestelldatum=\"2000-05-10\">\n" +
        "    <Lieferadresse land=\"DE\">\n" +
        "        <Name>Alice Schmid</Name>\n" +
        "        <Straße>Walnussgasse 42</Straße>\n" +
        "        <Ort>Frankfurt/Main</Ort>\n" +
        "        <PLZ>60000</PLZ>\n" +
        "    </Lieferadresse>\n" +
        "    <Rechnungsadresse land=\"DE\">\n" +
        "        <Name>Robert Schmid</Name>\n" +
        "        <Straße>Haselnussweg 3</Straße>\n" +
        "        <Ort>Frankfurt/Main</Ort>\n" +
        "        <PLZ>61240</PLZ>\n" +
        "    </Rechnungsadresse>\n" +
        "    <Kommentar>Bitte mit Geschenkverpackung!</Kommentar>\n" +
        "    <Waren>\n" +
        "        <Buch ISBN=\"3776622148\">\n" +
        "        <Titel>Vom Glück der Faulheit. Lebensenergie richtig einteilen.</Titel>\n" +
        "        <Anzahl>1</Anzahl>\n" +
        "        <PreisEUR>29.90</PreisEUR>\n" +
        "        <Kommentar>Bitte Liefertermin bis Weihnachten bestätigen.</Kommentar>\n" +
        "        </Buch>\n" +
        "        <Buch ISBN=\"3551551677\">\n" +
        "        <Titel>Harry Potter und der Stein der Weisen</Titel>\n" +
        "        <Anzahl>1</Anzahl>\n" +
        "        <PreisEUR>29.90</PreisEUR>\n" +
        "        <Lieferdatum>2000-01-04</Lieferdatum>\n" +
        "        </Buch>\n" +
        "    </Waren>\n" +
        "</Bestellung>";
    String complexScript =
        "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n\n" +
            "<xsl:stylesheet xmlns:xsl=\"http://www.w3.org/1999/XSL/Transform\" version=\"1.0\">  \n" +
            "  <xsl:output method=\"xml\" encoding=\"ISO-8859-1\"/>  \n" +
            "  <xsl:template match=\"/\"> \n" +
            "    <Form background=\"#f7f5e8\" _xulid=\"x171\"> \n" +
            "      <Request _xulid=\"x170\"> \n" +
            "        <Panel start=\"true\" name=\"main\" background=\"#f7f5e8\" _xulid=\"x169\"> \n" +
            "          <Filler orientation=\"vertical\" size=\"7\" _xulid=\"x168\"/>  \n" +
            "          <Group background=\"#edebde\" border=\"3\" orientation=\"horizontal\" _xulid=\"x167\"> \n" +
            "            <Filler orientation=\"horizontal\" size=\"2\" _xulid=\"x166\"/>  \n" +
            "            <Group _xulid=\"x165\"> \n" +
            "              <Label fontStyle=\"bold\" label=\"Bestellung\" _xulid=\"x164\"/>  \n" +
            "              <Filler orientation=\"vertical\" size=\"7\" _xulid=\"x163\"/>  \n" +
            "              <Group background=\"#e3e1d4\" border=\"3\" orientation=\"horizontal\" _xulid=\"x162\"> \n" +
            "                <Filler orientation=\"horizontal\" size=\"2\" _xulid=\"x161\"/>  \n" +
            "                <Group _xulid=\"x160\"> \n" +
            "                  <Label fontStyle=\"bold\" label=\"Lieferadresse\" _xulid=\"x159\"/>  \n" +
            "                  <Group orientation=\"horizontal\" border=\"1\" _xulid=\"x158\"> \n" +
            "                    <Label valign=\"center\" fontStyle=\"plain\" label=\"Name:*\" width=\"96\" _xulid=\"x157\"/>  \n" +
            "                    <TextField valign=\"center\" border=\"false\" name=\"Lieferadresse.Name\" width=\"200\" tooltip=\"\" mandatory=\"true\" _xulid=\"x156\"> \n" +
            "                      <xsl:value-of select=\"/Bestellung/Lieferadresse/Name\"/> \n" +
            "                    </TextField> \n" +
            "                  </Group>  \n" +
            "                  <Group orientation=\"horizontal\" border=\"1\" _xulid=\"x155\"> \n" +
            "                    <Label valign=\"center\" fontStyle=\"plain\" label=\"Straße:*\" width=\"96\" _xulid=\"x154\"/>  \n" +
            "                    <TextField valign=\"center\" border=\"false\" name=\"Lieferadresse.Straße\" width=\"200\" tooltip=\"\" mandatory=\"true\" _xulid=\"x153\"> \n" +
            "                      <xsl:value-of select=\"/Bestellung/Lieferadresse/Straße\"/> \n" +
            "                    </TextField> \n" +
            "                  </Group>  \n" +
            "                  <Group orientation=\"horizontal\" border=\"1\" _xulid=\"x152\"> \n" +
            "                    <Label valign=\"center\" fontStyle=\"plain\" label=\"Ort:*\" width=\"96\" _xulid=\"x151\"/>  \n" +
            "                    <TextField valign=\"center\" border=\"false\" name=\"Lieferadresse.Ort\" width=\"200\" tooltip=\"\" mandatory=\"true\" _xulid=\"x150\"> \n" +
            "                      <xsl:value-of select=\"/Bestellung/Lieferadresse/Ort\"/> \n" +
            "                    </TextField> \n" +
            "                  </Group>  \n" +
            "                  <Group orientation=\"horizontal\" border=\"1\" _xulid=\"x149\"> \n" +
            "                    <Label valign=\"center\" fontStyle=\"plain\" label=\"PLZ:*\" width=\"96\" _xulid=\"x148\"/>  \n" +
            "                    <TextField valign=\"center\" border=\"false\" name=\"Lieferadresse.PLZ\" width=\"200\" tooltip=\"\" mandatory=\"true\" _xulid=\"x147\"> \n" +
            "                      <xsl:value-of select=\"/Bestellung/Lieferadresse/PLZ\"/> \n" +
            "                    </TextField> \n" +
            "                  </Group>  \n" +
            "                  <Group orientation=\"horizontal\" border=\"1\" _xulid=\"x146\"> \n" +
            "                    <Label valign=\"center\" fontStyle=\"plain\" label=\"land:\" width=\"96\" _xulid=\"x145\"/>  \n" +
            "                    <TextField valign=\"center\" border=\"false\" name=\"Lieferadresse.land\" width=\"200\" tooltip=\"\" _xulid=\"x144\"> \n" +
            "                      <xsl:value-of select=\"@land\"/> \n" +
            "                    </TextField> \n" +
            "                  </Group> \n" +
            "                </Group> \n" +
            "              </Group>  \n" +
            "              <Filler orientation=\"vertical\" size=\"7\" _xulid=\"x143\"/>  \n" +
            "              <Group background=\"#e3e1d4\" border=\"3\" orientation=\"horizontal\" _xulid=\"x142\"> \n" +
            "                <Filler orientation=\"horizontal\" size=\"2\" _xulid=\"x141\"/>  \n" +
            "                <Group _xulid=\"x140\"> \n" +
            "                  <Label fontStyle=\"bold\" label=\"Rechnungsadresse\" _xulid=\"x139\"/>  \n" +
            "                  <Group orientation=\"horizontal\" border=\"1\" _xulid=\"x138\"> \n" +
            "                    <Label valign=\"center\" fontStyle=\"plain\" label=\"Name:*\" width=\"96\" _xulid=\"x137\"/>  \n" +
            "                    <TextField valign=\"center\" border=\"false\" name=\"Rechnungsadresse.Name\" width=\"200\" tooltip=\"\" mandatory=\"true\" _xulid=\"x136\"> \n" +
            "                      <xsl:value-of select=\"/Bestellung/Rechnungsadresse/Name\"/> \n" +
            "                    </TextField> \n" +
            "                  </Group>  \n" +
            "                  <Group orientation=\"horizontal\" border=\"1\" _xulid=\"x135\"> \n" +
            "                    <Label valign=\"center\" fontStyle=\"plain\" label=\"Straße:*\" width=\"96\" _xulid=\"x134\"/>  \n" +
            "                    <TextField valign=\"center\" border=\"false\" name=\"Rechnungsadresse.Straße\" width=\"200\" tooltip=\"\" mandatory=\"true\" _xulid=\"x133\"> \n" +
            "                      <xsl:value-of select=\"/Bestellung/Rechnungsadresse/Straße\"/> \n" +
            "                    </TextField> \n" +
            "                  </Group>  \n" +
            "                  <Group orientation=\"horizontal\" border=\"1\" _xulid=\"x132\"> \n" +
            "                    <Label valign=\"center\" fontStyle=\"plain\" label=\"Ort:*\" width=\"96\" _xulid=\"x131\"/>  \n" +
            "                    <TextField valign=\"center\" border=\"false\" name=\"Rechnungsadresse.Ort\" width=\"200\" tooltip=\"\" mandatory=\"true\" _xulid=\"x130\"> \n" +
            "                      <xsl:value-of select=\"/Bestellung/Rechnungsadresse/Ort\"/> \n" +
            "                    </TextField> \n" +
            "                  </Group>  \n" +
            "                  <Group orientation=\"horizontal\" border=\"1\" _xulid=\"x129\"> \n" +
            "                    <Label valign=\"center\" fontStyle=\"plain\" label=\"PLZ:*\" width=\"96\" _xulid=\"x128\"/>  \n" +
            "                    <TextField valign=\"center\" border=\"false\" name=\"Rechnungsadresse.PLZ\" width=\"200\" tooltip=\"\" mandatory=\"true\" _xulid=\"x127\"> \n" +
            "                      <xsl:value-of select=\"/Bestellung/Rechnungsadresse/PLZ\"/> \n" +
            "                    </TextField> \n" +
            "                  </Group>  \n" +
            "                  <Group orientation=\"horizontal\" border=\"1\" _xulid=\"x126\"> \n" +
            "                    <Label valign=\"center\" fontStyle=\"plain\" label=\"land:\" width=\"96\" _xulid=\"x125\"/>  \n" +
            "                    <TextField valign=\"center\" border=\"false\" name=\"Rechnungsadresse.land\" width=\"200\" tooltip=\"\" _xulid=\"x124\"> \n" +
            "                      <xsl:value-of select=\"@land\"/> \n" +
            "                    </TextField> \n" +
            "                  </Group> \n" +
            "                </Group> \n" +
            "              </Group>  \n" +
            "              <Group orientation=\"horizontal\" border=\"1\" _xulid=\"x123\"> \n" +
            "                <Label valign=\"center\" fontStyle=\"plain\" label=\"Kommentar:\" width=\"98\" _xulid=\"x122\"/>  \n" +
            "                <TextField valign=\"center\" border=\"false\" name=\"Bestellung.Kommentar\" width=\"200\" tooltip=\"\" _xulid=\"x121\"> \n" +
            "                  <xsl:value-of select=\"/Bestellung/Kommentar\"/> \n" +
            "                </TextField> \n" +
            "              </Group>  \n" +
            "              <Filler orientation=\"vertical\" size=\"7\" _xulid=\"x120\"/>  \n" +
            "              <Group background=\"#e3e1d4\" border=\"3\" orientation=\"horizontal\" _xulid=\"x119\"> \n" +
            "                <Filler orientation=\"horizontal\" size=\"2\" _xulid=\"x118\"/>  \n" +
            "                <Group _xulid=\"x117\"> \n" +
            "                  <Label fontStyle=\"bold\" label=\"Waren\" _xulid=\"x116\"/>  \n" +
            "                  <Filler orientation=\"vertical\" size=\"7\" _xulid=\"x115\"/>  \n" +
            "                  <Group background=\"#d9d7ca\" border=\"3\" orientation=\"horizontal\" _xulid=\"x114\"> \n" +
            "                    <Filler orientation=\"horizontal\" size=\"2\" _xulid=\"x113\"/>  \n" +
            "                    <Group _xulid=\"x112\"> \n" +
            "                      <Label fontStyle=\"bold\" label=\"Buch\" _xulid=\"x111\"/>  \n" +
            "                      <Group orientation=\"horizontal\" border=\"1\" _xulid=\"x110\"> \n" +
            "                        <Label valign=\"center\" fontStyle=\"plain\" label=\"Titel:*\" width=\"94\" _xulid=\"x109\"/>  \n" +
            "                        <TextField valign=\"center\" border=\"false\" name=\"Buch.Titel\" width=\"200\" tooltip=\"\" mandatory=\"true\" _xulid=\"x108\"> \n" +
            "                          <xsl:value-of select=\"/Bestellung/Waren/Buch/Titel\"/> \n" +
            "                        </TextField> \n" +
            "                      </Group>  \n" +
            "                      <Group orientation=\"horizontal\" border=\"1\" _xulid=\"x107\"> \n" +
            "                        <Label valign=\"center\" fontStyle=\"plain\" label=\"Anzahl:*\" width=\"94\" _xulid=\"x106\"/>  \n" +
            "                        <TextField valign=\"center\" border=\"false\" name=\"Buch.Anzahl\" width=\"200\" tooltip=\"\" mandatory=\"true\" _xulid=\"x105\"> \n" +
            "                          <xsl:value-of select=\"/Bestellung/Waren/Buch/Anzahl\"/> \n" +
            "                        </TextField> \n" +
            "                      </Group>  \n" +
            "                      <Group orientation=\"horizontal\" border=\"1\" _xulid=\"x104\"> \n" +
            "                        <Label valign=\"center\" fontStyle=\"plain\" label=\"PreisEUR:*\" width=\"94\" _xulid=\"x103\"/>  \n" +
            "                        <TextField valign=\"center\" border=\"false\" name=\"Buch.PreisEUR\" width=\"200\" tooltip=\"\" mandatory=\"true\" _xulid=\"x102\"> \n" +
            "                          <xsl:value-of select=\"/Bestellung/Waren/Buch/PreisEUR\"/> \n" +
            "                        </TextField> \n" +
            "                      </Group>  \n" +
            "                      <Group orientation=\"horizontal\" border=\"1\" _xulid=\"x101\"> \n" +
            "                        <Label valign=\"center\" fontStyle=\"plain\" label=\"Kommentar:\" width=\"94\" _xulid=\"x100\"/>  \n" +
            "                        <TextField valign=\"center\" border=\"false\" name=\"Buch.Kommentar\" width=\"200\" tooltip=\"\" _xulid=\"x99\"> \n" +
            "                          <xsl:value-of select=\"/Bestellung/Waren/Buch/Kommentar\"/> \n" +
            "                        </TextField> \n" +
            "                      </Group>  \n" +
            "                      <Group orientation=\"horizontal\" border=\"1\" _xulid=\"x98\"> \n" +
            "                        <Label valign=\"center\" fontStyle=\"plain\" label=\"Lieferdatum:\" width=\"94\" _xulid=\"x97\"/>  \n" +
            "                        <TextField valign=\"center\" border=\"false\" name=\"Buch.Lieferdatum\" width=\"200\" tooltip=\"\" _xulid=\"x96\"> \n" +
            "                          <xsl:value-of select=\"/Bestellung/Waren/Buch/Lieferdatum\"/> \n" +
            "                        </TextField> \n" +
            "                      </Group>  \n" +
            "                      <Group orientation=\"horizontal\" border=\"1\" _xulid=\"x95\"> \n" +
            "                        <Label valign=\"center\" fontStyle=\"plain\" label=\"ISBN:\" width=\"94\" _xulid=\"x94\"/>  \n" +
            "                        <TextField valign=\"center\" border=\"false\" name=\"Buch.ISBN\" width=\"200\" pattern=\"/\\d{9}[0-9X]/\" tooltip=\"\" _xulid=\"x93\"> \n" +
            "                          <xsl:value-of select=\"@ISBN\"/> \n" +
            "                        </TextField> \n" +
            "                      </Group> \n" +
            "                    </Group> \n" +
            "                  </Group> \n" +
            "                </Group> \n" +
            "              </Group>  \n" +
            "              <Group orientation=\"horizontal\" border=\"1\" _xulid=\"x92\"> \n" +
            "                <Label valign=\"center\" fontStyle=\"plain\" label=\"bestelldatum:\" width=\"98\" _xulid=\"x91\"/>  \n" +
            "                <TextField valign=\"center\" border=\"false\" name=\"Bestellung.bestelldatum\" width=\"200\" tooltip=\"\" _xulid=\"x90\"> \n" +
            "                  <xsl:value-of select=\"@bestelldatum\"/> \n" +
            "                </TextField> \n" +
            "              </Group> \n" +
            "            </Group> \n" +
            "          </Group>  \n" +
            "          <Group orientation=\"horizontal\" border=\"1\" _xulid=\"x89\"> \n" +
            "            <Label valign=\"center\" fontStyle=\"plain\" label=\"Kommentar:*\" width=\"100\" _xulid=\"x88\"/>  \n" +
            "            <TextField valign=\"center\" border=\"false\" name=\"Kommentar\" width=\"200\" tooltip=\"\" mandatory=\"true\" _xulid=\"x87\"> \n" +
            "              <xsl:value-of select=\"/Kommentar\"/> \n" +
            "            </TextField> \n" +
            "          </Group> \n" +
            "        </Panel> \n" +
            "      </Request> \n" +
            "    </Form> \n" +
            "  </xsl:template> \n" +
            "</xsl:stylesheet>";


    ByteArrayOutputStream out = new ByteArrayOutputStream();


    // Factory comes from XsltUtil; the trace listener must be set on it before newTransformer so
    // the compiled stylesheet reports to it.
    TransformerFactoryImpl transFactory = XsltUtil.getEnterpriseTransformerFactory();

    // PUSH_ALL is chosen so every value-of in the sample stylesheet yields an entry.
    SaxonTraceListener _trace = new SaxonTraceListener(SaxonTraceListener.PUSH_ALL);
    // Registers the listener through the Saxon trace-listener feature attribute, which makes Saxon
    // call enter during the transform.
    transFactory.setAttribute("http://saxon.sf.net/feature/traceListener", _trace);
    // Recovery policy and validation warnings are set so that compile and run messages appear on
    // standard error, which is captured below.
    transFactory.setAttribute( "http://saxon.sf.net/feature/recoveryPolicy", 2 );
    transFactory.setAttribute( "http://saxon.sf.net/feature/validation-warnings", Boolean.TRUE );
    try {
      ByteArrayOutputStream err = new ByteArrayOutputStream();
      PrintStream oldErr = System.err;
      // Standard error is swapped for an in-memory stream before compiling, so both compile and
      // transform messages are caught.
      System.setErr( new PrintStream( err ) );
      Transformer trans = transFactory.newTransformer(new StreamSource(new StringReader( complexScript )));

      // The listener is filled during this call; DebugInfo is empty until it returns.
      trans.transform(new StreamSource(new StringReader( dataSource)), new StreamResult(out));
      // Restores the real standard error before printing so the captured messages are written to
      // the console and not back into the buffer.
      System.setErr( oldErr );


      // Reads the same DebugInfo object that enter filled during the transform.
      DebugInfo debugInfo = _trace.getDebugInfo();
      DebugInfo.Paths p = debugInfo.pop();
      // Pops until DebugInfo returns null, which both prints and empties the collected entries.
      while( p != null )
      {
        System.out.println( "script: " + p.script + "  source: " + p.source  );
        p = debugInfo.pop();
      }
      // Prints everything Saxon wrote to standard error while it was redirected.
      System.err.println("Meldungen:\n"+err.toString());
    } catch (TransformerException e) {
      // Compile or transform failures end here; the stack trace is printed and the default toolkit
      // beeps.
      e.printStackTrace();
      Toolkit.getDefaultToolkit().beep();
    }



  }
}
