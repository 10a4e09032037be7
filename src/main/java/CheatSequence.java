// The secret code typed on the Help screen that unlocks level select.
public interface CheatSequence {
    // mapped key codes: 1 4 7 9 (53, -6 and -7 close the Help screen)
    int[] CODE = new int[]{49, 52, 55, 57};
}
