/**
 * Plain holder for one record's id, level, weight, kind and label.
 */
public final class RecordData {
    int id;
    byte level;
    short weight;
    byte kind;
    String label;
}
