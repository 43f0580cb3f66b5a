// Stands in for the Flutter embedding's mouse cursor table (outside code that no registry serves), as
// the platform bridge names it: the table is SharedState's.
package cursor;

import app.shared.SharedState;

public final class CursorMap extends SharedState {
}
