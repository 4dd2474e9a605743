package kd.bos.pigeon.elect;

import java.io.Serializable;

/**
 * An election result sent to a node: its role and the epoch the result was made in.
 */
public class ElectorDTO implements Serializable {

    private ElectorRole role;
    private long epoch;

    public ElectorRole getRole() {
        return role;
    }

    public void setRole(ElectorRole role) {
        this.role = role;
    }

    public long getEpoch() {
        return epoch;
    }

    @Override
    public String toString() {
        return "ElectorDTO{role=" + role + ", epoch=" + epoch + '}';
    }

    public static class Builder {

        /**
         * Made in the current epoch, without a role.
         */
        public ElectorDTO build() {
            ElectorDTO electorDTO = new ElectorDTO();
            electorDTO.epoch = ElectorManager.getCurrEpoch();
            return electorDTO;
        }
    }
}
