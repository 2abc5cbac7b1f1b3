package unnamed;

/** Namespace scope is used to store namespaces uri and prefixes in stack
* like structures.
*/
public final class NamespaceScope {
    public static final NamespaceScope EMPTY = new NamespaceScope(null,"","");
    /**
    * Create a namespace scope
    * @param next next element on the scope stack
    * @param prefix prefix defined in the scope
    * @param uri uri defined in the scope
    */
    public NamespaceScope(NamespaceScope next,String prefix, String uri) {
        this.parent = next;
        this.prefix = prefix;
        this.uri = uri;
    }
    
    /**
    * looks up the definition in the stack.the method finds for the first prefix match in the namespace's context.
    * @param namespace namespace to look for
    * @return URI for the given namespace
    */
    public final String lookup(String namespace) {
        NamespaceScope nsc = this;
        do {
            // did we found the correct prefix ?
            if(namespace.equals(nsc.prefix))
                return nsc.uri;
                
            nsc = nsc.parent;
            
        } while(nsc != null);
        
        // nothing found
        return null;
    }
    
    public String prefix;
    public String uri;
    public NamespaceScope parent;
}
