/**
 * Empty program entry point; main accepts arguments and returns without doing anything.
 */
public class TossIt {


    public static void main(String args[]) {

    }

}
