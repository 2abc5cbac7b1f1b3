package unnamed;

/** Simply stores information about xml/html tag's attribute (name and value).
*/
public final class Attribute {
    public String namespace;
    public String name;
    public String value;
      
    /**
    * Instantiates attribute
    * @param namespace namespace (can be null)
    * @param name qualified attribute name
    * @param value attribute value
    */
    public Attribute(String namespace, String name, String value) {
        // Stored as "" when null, so toString can call equals on namespace safely.
        this.namespace = (namespace!=null) ? namespace : "";
        this.name = name;
        this.value = value;
    }
     
    /**
    * converts the attribute to the name="value" form
    * @return attribute as: name="value"
    */
    public final String toString() {
      // With a namespace the form is {uri}name="value", e.g. {ns}id="3"; the value is not escaped.
      return ((namespace.equals("")) ? name
              : ('{'+namespace+'}'+name))
              + "=\"" + value + '\"';
    }
}
