package touch;

/** The cars screen, handed to the list adapter. */
public interface CarsListener {
}
