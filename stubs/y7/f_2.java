// Stands in for a Flutter plug-in type that the program only ever checks to be absent (outside code that
// no registry serves).
package y7;

public interface f_2 {
}
