package kd.bos.pigeon.elect;

/**
 * Roles given by the pigeon election.
 */
public enum ElectorRole {
    LEADER, SLAVE, CANDIDATE
}
