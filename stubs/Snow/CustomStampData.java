// Stand-in for the imaging library's custom stamp data (package Snow): sent to the client by Java serialization.
package Snow;

public class CustomStampData implements java.io.Serializable {
}
