package unnamed;

/**
 * The archive's cursor table holds these; nothing reads a member of one.
 */
public final class IndexEntry
{
}
