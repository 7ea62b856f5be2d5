package com.example.petclinic;

import java.util.List;

// Entity class of the sample project; its mapping is described in .idea/jpa-model.xml.
public class Owner {
    private Long id;
    private String name;
    private String email;
    private List<Pet> pets;
}
