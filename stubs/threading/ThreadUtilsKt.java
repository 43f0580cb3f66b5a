// Stands in for the sqflite plug-in (Flutter code that no registry serves): the database a posted
// task belongs to.
package threading;

public class ThreadUtilsKt {
}
